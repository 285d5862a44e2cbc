/*
 * Integration tests of building and cleaning a makefile project through the IDE's project task
 * machinery. Each test opens a project on a directory made from the sample files. It then runs
 * builds or cleans through ProjectTaskManager, or through the external-configuration provider, and
 * checks both the returned results and the files make leaves behind. Every task is awaited for at
 * most two minutes.
 */
package com.jetbrains.cidr.cpp.makefile

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskManager
import com.intellij.task.ProjectTaskRunner
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildManager
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildTarget
import com.jetbrains.cidr.cpp.execution.external.build.api.CLionExternalConfigurationProvider
import com.jetbrains.cidr.cpp.execution.external.build.ui.CLionExternalTargetConfigurable
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileExternalConfigurationControl
import com.jetbrains.cidr.cpp.makefile.execution.build.runners.BuildTaskRunner
import com.jetbrains.cidr.cpp.makefile.execution.build.runners.CleanTaskRunner
import com.jetbrains.cidr.cpp.makefile.execution.build.runners.MakefileProjectTaskRunner
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask
import org.jdom.Element
import org.jdom.output.XMLOutputter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.jetbrains.concurrency.Promise
import java.awt.Container
import java.io.File
import java.util.concurrent.TimeUnit
import javax.swing.JTextField

class MakefileBuildTest {
  /**
   * Sample project: app compiles main.c, broken always fails because its recipe runs false, flags
   * writes make's MAKEFLAGS into flags.txt, clean removes only app, and distclean also removes
   * marker.
   */
  private val makefile = arrayOf(
    "Makefile" to """
      |all: app
      |app: main.c
      |	gcc -o app main.c
      |broken:
      |	false
      |flags:
      |	echo "$(MAKEFLAGS)" > flags.txt
      |clean:
      |	rm -f app
      |distclean:
      |	rm -f app marker
      |.PHONY: all broken flags clean distclean
      |""".trimMargin(),
    "main.c" to "int main(void) { return 0; }\n",
    "marker" to "")

  /**
   * Waits up to two minutes for the task's result and requires that one arrived.
   */
  private fun result(promise: Promise<ProjectTaskRunner.Result>) = promise.blockingGet(2, TimeUnit.MINUTES)!!

  private fun run(project: Project, task: ProjectTask) = result(ProjectTaskManager.getInstance(project).run(task))

  /**
   * The false argument asks for a build that is not incremental.
   */
  private fun build(project: Project, target: String) =
    run(project, ProjectTaskManager.getInstance(project).createBuildTask(false, MakefileBuildConfiguration(listOf(target))))

  /**
   * Assumes exactly one linked makefile project; single() throws otherwise.
   */
  private fun settings(project: Project) = MakefileUtil.linkedProjectSettings(project).single()

  @Test
  fun `builds a named target, and make's exit code decides the result`() {
    val dir = folder(*makefile)
    val project = open(dir)
    // app must be absent before the build, so its presence afterwards proves the build ran.
    assertFalse(File(dir, "app").exists())
    with(build(project, "app")) {
      assertFalse(isAborted || hasErrors())
    }
    assertTrue(File(dir, "app").canExecute())
    // A failing recipe is reported as errors, not as an aborted task.
    with(build(project, "broken")) {
      assertFalse(isAborted)
      assertTrue(hasErrors())
    }
  }

  @Test
  fun `make gets the build options, by default the jobs`() {
    val dir = folder(*makefile)
    val project = open(dir)
    build(project, "flags")
    // The default options carry -j with the processor count; for example, on 8 cores MAKEFLAGS
    // must contain -j8.
    assertTrue(File(dir, "flags.txt").readText().contains("-j${Runtime.getRuntime().availableProcessors()}"))
    settings(project).buildOptions = "--keep-going"
    build(project, "flags")
    // Once buildOptions replace the default, MAKEFLAGS holds only k for --keep-going, so the jobs
    // flag is no longer passed.
    assertEquals("k", File(dir, "flags.txt").readText().trim())
  }

  @Test
  fun `cleans with the clean target of the settings`() {
    val dir = folder(*makefile)
    val project = open(dir)
    build(project, "app")
    // The clean task names app, but what runs is the clean target from the settings.
    val clean = CidrCleanTask(MakefileBuildConfiguration(listOf("app")))
    assertFalse(run(project, clean).hasErrors())
    assertFalse(File(dir, "app").exists())
    // marker survives, which shows that clean ran and distclean did not.
    assertTrue(File(dir, "marker").exists())
    settings(project).cleanTarget = "distclean"
    assertFalse(run(project, clean).hasErrors())
    // After cleanTarget is switched to distclean, the same task removes marker as well.
    assertFalse(File(dir, "marker").exists())
  }

  @Test
  fun `the task runner picks the build or clean runner, none for other configurations`() {
    val project = open(folder(*makefile))
    val manager = ProjectTaskManager.getInstance(project)
    val runner = MakefileProjectTaskRunner()
    val make = MakefileBuildConfiguration(listOf("app"))
    // A configuration without a makefile build must get no runner, neither for build nor for
    // clean.
    val other = CLionExternalBuildConfiguration("other", null, null)
    assertTrue(runner.runnerForTask(manager.createBuildTask(false, make), project) is BuildTaskRunner)
    assertTrue(runner.runnerForTask(CidrCleanTask(make), project) is CleanTaskRunner)
    assertNull(runner.runnerForTask(manager.createBuildTask(false, other), project))
    assertNull(runner.runnerForTask(CidrCleanTask(other), project))
  }

  @Test
  fun `a custom build target is stored as a make target, read back and built`() {
    val dir = folder(*makefile)
    val project = open(dir)
    val control = MakefileExternalConfigurationControl(project)
    val component = control.getComponent(null, CLionExternalTargetConfigurable(null), true)
    val field = (component.createComponent() as Container).components.first { it is JTextField } as JTextField
    // A blank target field yields no configuration.
    field.text = "  "
    assertNull(component.getConfiguration())
    // Both targets share one field and are stored together as a single targetName string.
    field.text = "app flags"
    val configuration = component.getConfiguration()!!

    val manager = CLionExternalBuildManager.getInstance(project)
    manager.setTargets(listOf(CLionExternalBuildTarget("mine", listOf(CLionExternalBuildConfiguration("mine", configuration, null)))))
    val stored = manager.writeState()
    val make = stored.getChild("target").getChild("configuration").getChild("build").getChild("make")
    assertEquals("<make targetName=\"app flags\" />", XMLOutputter().outputString(make))
    // An element naming a target the makefile does not define deserializes to null.
    assertNull(control.deserialize(Element("make").setAttribute("targetName", "unknown")))
    manager.readState(stored)
    val read = manager.targets.single().buildConfigurations.single()
    // Writing the state and reading it back must give an equal build configuration, and the editor
    // must show the same text.
    assertEquals(configuration, read.build)
    val edited = control.getComponent(read.build, CLionExternalTargetConfigurable(null), true).createComponent() as Container
    assertEquals("app flags", (edited.components.first { it is JTextField } as JTextField).text)

    // Takes the first registered provider that supports this project and runs the stored
    // configuration through its runner.
    val provider = ExtensionPointName<CLionExternalConfigurationProvider>("com.intellij.clion.externalConfigurationProvider")
      .extensionList.first { it.isSupported(project) }
    assertFalse(result(provider.runner.run(project, read.build!!, Any(), CidrBuildEvent(read), ProjectTaskContext())).hasErrors())
    // Both targets from the field were built: app and flags.txt exist.
    assertTrue(File(dir, "app").exists() && File(dir, "flags.txt").exists())
  }
}
