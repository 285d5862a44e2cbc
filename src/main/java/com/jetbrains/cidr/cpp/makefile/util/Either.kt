package com.jetbrains.cidr.cpp.makefile.util

/**
 * A value of one of two types: by convention [Left] holds an error, [Right] a result.
 */
sealed class Either<out L, out R> {
  data class Left<out L>(val value: L) : Either<L, Nothing>()

  data class Right<out R>(val value: R) : Either<Nothing, R>()

  fun swap(): Either<R, L> =
    when (this) {
      is Left -> Right(value)
      is Right -> Left(value)
    }
}

fun <L> left(value: L): Either<L, Nothing> = Either.Left(value)

fun <R> right(value: R): Either<Nothing, R> = Either.Right(value)

inline fun <L, R, T> Either<L, R>.flatMap(transform: (R) -> Either<L, T>): Either<L, T> =
  when (this) {
    is Either.Left -> this
    is Either.Right -> transform(value)
  }

inline fun <L, R> Either<L, R>.getOrHandle(handle: (L) -> R): R =
  when (this) {
    is Either.Left -> handle(value)
    is Either.Right -> value
  }
