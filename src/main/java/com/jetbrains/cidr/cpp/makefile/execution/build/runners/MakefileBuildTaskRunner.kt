/*
 * Turns a project task into a running make process inside a CidrBuild session. executeTask builds
 * a BuildContext from the subclass hooks, then inside CidrBuild.execute hands the work to a pooled
 * thread that creates the toolchain environment, then the process handler, then the console, and
 * only then starts the process. Failures there are recorded on the context instead of propagating,
 * and the outcome reaches the caller through a promise fed by
 * CidrBuildUtil.handleProjectTaskResults.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build.runners

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.cpp.execution.build.createBuildConsole
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.MakefileWorkspace
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwareCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.MkEnvironmentAwareMakeEnvironmentProvider
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsFacade
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.build.CidrBuild
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import com.jetbrains.cidr.execution.build.CidrBuildUtil
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import org.jetbrains.annotations.Nls
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * buildConfiguration is called separately by executeTask, createEnvironment and
 * createBuildProcess, so each of these works from its own result of the hook.
 */
internal abstract class MakefileBuildTaskRunner<T : ProjectTask> : CidrTaskRunner {
  abstract fun buildConfiguration(task: T): MakefileBuildConfiguration
  abstract fun taskType(task: T): CidrBuildTaskType
  abstract fun taskName(task: T): @Nls String
  abstract fun taskDescription(task: T): String
  abstract fun taskProgressName(task: T): @NlsContexts.ProgressTitle String

  override fun executeTask(
    project: Project,
    task: ProjectTask,
    sessionId: Any,
    context: ProjectTaskContext,
  ): Promise<ProjectTaskRunner.Result> {

    // The cast is unchecked, so a task of another type is not rejected here but fails only where a
    // hook uses it as T.
    @Suppress("UNCHECKED_CAST")
    val t = task as T
    val taskName = taskName(t)

    val buildContext = CidrBuild.BuildContext(project, buildConfiguration(t), taskType(t), taskName, taskProgressName(t))
    val result = CidrBuild.execute(project, buildContext) {
      // The make process is created and started off the calling thread
      ApplicationManager.getApplication().executeOnPooledThread {
        try {
          val environment = createEnvironment(project, t)

          // Must be assigned before createBuildConsole, which reads context.processHandler to
          // attach its listeners, and before startProcess.
          buildContext.processHandler = createBuildProcess(
            project,
            t,
            environment,
          )

          createBuildConsole(project, t, sessionId, environment, buildContext)

          CidrBuild.startProcess(project, buildContext, emptyList())
        }
        catch (ex: ExecutionException) {
          // An ExecutionException both marks the build failed and is reported in the Messages tool
          // window under the task name; any other Throwable is only recorded on the context.
          buildContext.error(ex)
          ExecutionUtil.handleExecutionError(project, ToolWindowId.MESSAGES_WINDOW, taskName, ex)
        }
        catch (ex: Throwable) {
          buildContext.error(ex)
        }
      }
    }

    // Returned without waiting; handleProjectTaskResults completes it from the build result.
    val promise = AsyncPromise<ProjectTaskRunner.Result>()
    CidrBuildUtil.handleProjectTaskResults(result, promise)
    return promise
  }

  fun createEnvironment(project: Project, task: T): CPPEnvironment {
    val toolchainName = buildConfiguration(task).toolchainName
    return MakefileWorkspace.getInstance(project).createEnvironment(toolchainName)
  }

  private fun additionalSwitches(project: Project): List<String> {
    val settings = MakefileSettingsFacade(project)
    // The options string is split like a command line, so "-j4 -k" becomes the two switches "-j4"
    // and "-k".
    return ParametersListUtil.parse(settings.effectiveBuildOptions)
  }

  fun createBuildProcess(project: Project, task: T, environment: CPPEnvironment): ProcessHandler {
    val buildConfiguration = buildConfiguration(task)
    // When the toolchain has no make executable path, the bare name "make" is used.
    val makeExecutable = environment.make?.executablePath ?: "make"
    val targets = buildConfiguration.makeTargets
    val makeSwitches = MakeSwitchBuilder.getInstance()
      .withSwitches(additionalSwitches(project))
      .withTargets(targets)

    // make runs in the workspace's project directory, the same path the console is given.
    val workingDirectory = MakefileWorkspace.getInstance(project).projectPath

    val usePty = CPPBuildUtil.usePty(environment)

    // The command-line factory and the make environment variables are both derived from the same
    // CPPEnvironment, and the PTY choice above is passed to both this call and createProcess.
    val cmd = with(MkEnvironmentAwareCommandLineFactory) { environment.asCommandLineFactory() }
      .buildCommandLine(
        exe = MkParsedArg(makeExecutable),
        workingDirectory = workingDirectory,
        arguments = makeSwitches.build().map { MkParsedArg(it) },
        environment = with(MkEnvironmentAwareMakeEnvironmentProvider) { environment.asMakeEnvironmentProvider() }.makeEnvironment,
        usePty = usePty,
      )

    // Applied to the finished command line, so the logged command and the started process both
    // include these additions.
    CPPBuildUtil.setAdditionalBuildEnvironment(cmd)
    MakefileLog.LOG.info("Starting make: " + cmd.commandLineString)

    return environment.hostMachine.createProcess(cmd, true, usePty, true, true)
  }

  fun createBuildConsole(project: Project, task: T, sessionId: Any, environment: CPPEnvironment, context: CidrBuild.BuildContext) {
    // invokeAndWait blocks the pooled thread until the console is created on the UI thread, so the
    // listeners below and the later startProcess come after it exists.
    ApplicationManager.getApplication().invokeAndWait {
      createBuildConsole(project, environment, MakefileWorkspace.getInstance(project).projectPath.toFile(), context.taskName, taskDescription(task), sessionId, context)
    }

    ProcessTerminatedListener.attach(context.processHandler, project)

    // The debug listener is only attached if debug logging is on when the console is set up.
    if (MakefileLog.LOG.isDebugEnabled) {
      context.processHandler.addProcessListener(object : ProcessAdapter() {
        override fun processTerminated(event: ProcessEvent) {
          MakefileLog.LOG.debug("Finished make with exit code =" + event.exitCode + '\n'.toString() + "taskName = " + taskName(task))
        }
      })
    }
  }
}
