// Stand-in of CLion for running the Makefile plug-in outside it: a command line that starts a real process.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionException
import java.io.File
import java.io.IOException
import java.nio.charset.Charset

open class GeneralCommandLine(command: List<String>) {
  constructor(vararg command: String) : this(command.toList())

  /**
   * An empty command leaves exePath empty, and this stub passes it on to ProcessBuilder; the
   * platform class refuses to start a process when no executable is set.
   */
  var exePath: String = command.firstOrNull() ?: ""
  private val parameters: MutableList<String> = command.drop(1).toMutableList()
  var workDirectory: File? = null
  val environment: MutableMap<String, String> = LinkedHashMap()
  var charset: Charset = Charset.defaultCharset()
  var isRedirectErrorStream: Boolean = false

  fun withWorkDirectory(dir: File?): GeneralCommandLine = apply { workDirectory = dir }
  fun withWorkDirectory(path: String?): GeneralCommandLine = withWorkDirectory(path?.let(::File))
  fun withParameters(params: List<String>): GeneralCommandLine = apply { parameters += params }
  fun withEnvironment(env: Map<String, String>): GeneralCommandLine = apply { environment.putAll(env) }
  fun withCharset(cs: Charset): GeneralCommandLine = apply { charset = cs }
  fun withRedirectErrorStream(redirect: Boolean): GeneralCommandLine = apply { isRedirectErrorStream = redirect }

  val commandLineString: String
    get() = (listOf(exePath) + parameters).joinToString(" ") { quote(it) }

  @Throws(ExecutionException::class)
  fun createProcess(): Process {
    val dir = workDirectory
    if (dir != null && !dir.isDirectory) throw ExecutionException("Cannot start process, the working directory '$dir' does not exist")
    try {
      val builder = ProcessBuilder(listOf(exePath) + parameters).redirectErrorStream(isRedirectErrorStream)
      if (dir != null) builder.directory(dir)
      builder.environment().putAll(environment)
      return builder.start()
    }
    catch (e: IOException) {
      throw ExecutionException(e.message ?: "Cannot run program \"$exePath\"", e)
    }
  }

  override fun toString(): String = commandLineString

  private fun quote(arg: String): String =
    if (arg.isNotEmpty() && arg.none { it.isWhitespace() || it == '"' || it == '\'' }) arg
    else "\"" + arg.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
