package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

// Builds a child context from the parent's interceptor, optionally adding a new SupervisorJob
// parented to the scope's job.
internal class MakefileProjectConstructorPImplChildContextFactoryClosure(
  private val createSupervisorJob: Boolean
) : Function1<CoroutineScope, CoroutineContext> {
  override fun invoke(scope: CoroutineScope): CoroutineContext {
    return if (createSupervisorJob) {
      val interceptor = scope.coroutineContext[ContinuationInterceptor.Key]!!
      val parentJob = scope.coroutineContext[Job.Key]!!
      interceptor + SupervisorJob(parentJob)
    }
    else {
      scope.coroutineContext[ContinuationInterceptor.Key]!!
    }
  }
}
