/*
 * Loads real Makefile projects end to end: each test writes a temporary folder, opens it (which
 * links and loads it), and may run make or edit the Makefile. It then checks the captured standard
 * output and the per-file resolve configurations. Order is part of what is checked: a build before
 * a reload lets the snapshot supply files, and the clean action must run its clean before the dry
 * run. The last test drives the make-output analyzer directly, with a command-line factory that
 * points at an executable that does not exist.
 */
package com.jetbrains.cidr.cpp.makefile

import com.intellij.build.events.BuildEvent
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.cpp.makefile.io.MkCommandLineFactory
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkProjectResolverPolicy
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkMakeOutputParsingAnalyzer
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CriticalAnalysisFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.settings.MakefileExecutionSettings
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.unbox
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Path

class MakefileLoadTest {
  /** A Makefile that builds `NAME.o` from `NAME.c` for each name, and cleans the objects. */
  private fun makefile(vararg names: String) =
    "all: ${names.joinToString(" ") { "$it.o" }}\n%.o: %.c\n\tgcc -c $< -o $@\nclean:\n\trm -f *.o\n"

  /**
   * Fails unless make exits with 0; inheritIO sends its output to the JVM's own descriptors, so
   * printed never captures it, and the build finishes before any later reload starts.
   */
  private fun make(dir: File) = assertEquals(0, ProcessBuilder("make").directory(dir).inheritIO().start().waitFor())

  @Test
  fun `reload after a build brings the files back from the snapshot`() {
    // DEMO gives three source files, and open performs the first load before anything is built.
    val dir = folder(*DEMO)
    val project = open(dir)
    make(dir)
    // The objects are now up to date, so the reload takes the files from the snapshot; the 3 in
    // the expected message matches the three files asserted below.
    val out = printed { assertTrue(reload(project)) }
    assertTrue(MakefileBundle.message("cache.used.info.message", 3) in out, out)
    val files = configurations(project)
    assertEquals(setOf("main.c", "sub/helper.cpp", "sub/extra.c"), files.keys)
    assertEquals(listOf("-DGREETING=42", "-Iinc"), files.getValue("main.c").compilerSwitches)
  }

  @Test
  fun `clean and reload cleans first and forgets the snapshot`() {
    // makefile("a", "b") starts with "all: a.o b.o", so the first make leaves both a.o and b.o
    // behind.
    val dir = folder("Makefile" to makefile("a", "b"), "a.c" to "int a;\n", "b.c" to "int b;\n")
    val project = open(dir)
    make(dir)
    // Now only a is built by the Makefile, while b.o stays on disk.
    File(dir, "Makefile").writeText(makefile("a"))
    val action = ActionManager.getInstance().getAction("Makefile.CleanAndRefreshProject")!!
    val event = AnActionEvent(project, Presentation(), DataContext { null })
    action.update(event)
    assertTrue(event.presentation.isEnabledAndVisible)
    val out = printed { action.actionPerformed(event) }
    // a.c is printed again only if the clean ran before make's dry run; b.c would come back from a kept snapshot
    assertEquals(setOf("a.c"), configurations(project).keys)
    // indexOf gives -1 for a missing line: a missing rm fails the range start, and a missing gcc
    // line empties the range, so both the presence and the order of the two commands are checked.
    assertTrue(out.indexOf("rm -f *.o") in 0 until out.indexOf("gcc -c a.c"), out)
  }

  @Test
  fun `with nothing known the clean dialog asks first and Cancel stops the load`() {
    var asked = false
    // Every dialog shown in this test ends with Cancel, and the user-edits callback only records
    // that one was shown.
    TestDialogManager.setTestDialog(DialogWrapper.CANCEL_EXIT_CODE)
    TestDialogManager.setUserEdits { asked = true }
    lateinit var project: Project
    val out = try {
      printed { project = open(folder("Makefile" to makefile("a"), "a.c" to "int a;\n")) }
    }
    finally {
      // Restored even if open throws, so later tests get dialogs accepted again and no leftover
      // callback.
      TestDialogManager.setTestDialog(DialogWrapper.OK_EXIT_CODE)
      TestDialogManager.setUserEdits(null)
    }
    assertTrue(asked)
    assertTrue("Sync failed: " + MakefileBundle.message("resolve.cancelled.error.message") in out, out)
    // Cancelling stops the load before make's dry run, so no compile line is printed and no
    // configuration is kept.
    assertFalse("gcc -c a.c" in out, out)
    assertEquals(emptySet<String>(), configurations(project).keys)
  }

  @Test
  fun `a failing Makefile fails the load`() {
    // The escaped dollar keeps Kotlin from interpolating, so make runs its own error function and
    // stops with exit code 2.
    val out = printed { open(folder("Makefile" to "all:\n\tgcc -c a.c\n\$(error broken)\n")) }
    assertTrue(MakefileBundle.message("analysis.make.execution.exit.code.error", 2) in out, out)
    assertTrue("Sync failed: " + MakefileBundle.message("analysis.finished.nothing.found.failure") in out, out)
  }

  @Test
  fun `make that cannot be run is a critical failure`() {
    // exe names a file that is never created in the folder, so the process cannot start.
    val dir = folder("Makefile" to makefile("a"))
    val exe = File(dir, "no-make").path
    val project = ProjectManager.getInstance().defaultProject
    val listener = object : MakefilePipelineStageListener, ExternalSystemTaskNotificationListener {
      override fun onEvent(event: BuildEvent) = Unit
      override fun onStarted() = Unit
      override fun onFinished(success: Boolean) = Unit
      override fun onOutput(text: String, outputType: ProcessOutputType) = Unit
      override fun onStatusChange(event: ExternalSystemTaskNotificationEvent) = Unit
    }
    val state = MakefileResolverState(
      ExternalSystemTaskId(ID, project), dir.toPath(), project, MakefileExecutionSettings.default(), MkProjectResolverPolicy(),
      listener, CPPEnvironment(CPPToolchains.getInstance().toolchains.first()), emptyList(), EmptyProgressIndicator())
    val noMake = object : MkCommandLineFactory {
      // Ignores the given make path, environment and pty flag, and puts exe before the unboxed
      // arguments.
      override fun buildCommandLine(envExecutablePath: String, localWorkDirectory: Path, parameters: List<MkParsedArg>,
                                    additionalEnvironment: Map<String, String>, usePty: Boolean) =
        GeneralCommandLine(listOf(exe) + parameters.map { it.unbox() }).withWorkDirectory(localWorkDirectory.toFile())
    }
    // An unlimited channel lets analyze send without suspending while nothing reads. Closing it
    // first lets toList end instead of waiting for more elements.
    val messages = runBlocking {
      val channel = Channel<MakefileAnalysisMessage>(Channel.UNLIMITED)
      MkMakeOutputParsingAnalyzer(state, listener, Disposer.newDisposable(), commandLineFactory = noMake).analyze(channel)
      channel.close()
      channel.toList()
    }
    assertTrue(messages.first() is CriticalAnalysisFailure)
    // The failure to create the process comes first, then the exit-code message with -1.
    assertEquals(listOf(MakefileBundle.message("analysis.process.not.created.error.description", exe, dir),
                        MakefileBundle.message("analysis.make.execution.exit.code.error", -1)), messages.map { it.message })
  }
}
