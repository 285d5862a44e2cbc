/*
 * Checks how targets are found in a Makefile, at two levels. The first two tests open a project
 * and read the results through the build-targets manager and the run configuration manager,
 * including a reload after the Makefile changes. The rest call the default target provider
 * directly with a content reader, an input naming a folder or a file, extraction flags and a
 * Recorder. They then compare the targets, implicit targets, variables and errors of the result.
 * One makefile text is reused throughout, edited by plain string replacement.
 */
package com.jetbrains.cidr.cpp.makefile

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildManager
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildTarget
import com.jetbrains.cidr.cpp.execution.manager.CLionRunConfigurationManager
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTarget
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTargetsManager
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileExternalConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.compound.CLionNativeAppRunConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.run.MkCompoundConfigurationContext
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakeInput
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkMakefileContentReader
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetExtractionErrorHandler
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetExtractionFlags
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetReadResult
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.contentReaders.MkDefaultMakefileContentReader
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.contentReaders.MkFileReadingMakefileContentReader
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.contentReaders.MkLegacyMakefileContentReader
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.internal.MkDefaultTargetReadResult
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.locators.MkLocalPathBasedMakeLocator
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.providers.MkDefaultMakefileTargetProvider
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.build.CidrBuildConfigurationProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.Collections

class MkTargetsTest {
  /** Phony, file, pattern and suffix targets, clean, an object file, a target in a subfolder. */
  private val makefile = """
    |all: app
    |app: main.o
    |	gcc -o app main.o
    |main.o: main.c
    |	gcc -c main.c -o main.o
    |%.x: %.c
    |	cp $< $@
    |.SUFFIXES: .c .y
    |.c.y:
    |	cp $< $@
    |sub/tool:
    |	touch sub/tool
    |tests:
    |	@echo ran: tests
    |clean:
    |	rm -f app *.o
    |.PHONY: all clean tests
    |""".trimMargin()

  /**
   * Each target as its name and the category of its default configuration, or "null" when it has
   * none.
   */
  private fun targets(project: Project) =
    project.getService(MakefileBuildTargetsManager::class.java).targets.map { "${it.name} ${it.defaultConfiguration()?.category}" }

  @Test
  fun `a load lists the targets phony first and merges the custom build targets`() {
    val project = open(folder("Makefile" to makefile, "main.c" to "int main(void) { return 0; }\n"))
    // Phony targets come first in .PHONY order, then file targets. Pattern and suffix rules and
    // sub/tool are not listed.
    assertEquals(listOf("all PHONY", "clean PHONY", "tests PHONY", "app REGULAR", "main.o REGULAR"), targets(project))
    // A custom build target named like a Makefile target takes its place, ahead of the others.
    val custom = MakefileBuildTarget(project.name, "app", listOf(MakefileBuildConfiguration(listOf("app", "tests"))))
    // setTargets replaces the external build targets with one whose configuration wraps the custom
    // target.
    CLionExternalBuildManager.getInstance(project).setTargets(listOf(CLionExternalBuildTarget("mine", listOf(
      CLionExternalBuildConfiguration("mine", MakefileExternalConfiguration(custom), null)))))
    assertEquals(listOf("app REGULAR", "all PHONY", "clean PHONY", "tests PHONY", "main.o REGULAR"), targets(project))
    // The merged app target builds what the custom configuration names.
    assertEquals(listOf("app", "tests"), project.getService(MakefileBuildTargetsManager::class.java).targets[0].defaultConfiguration()!!.makeTargets)
  }

  @Test
  fun `run configurations follow the targets but clean and object files`() {
    // replace changes every occurrence of tests, so libx.so takes the rule, the echo line and the
    // .PHONY entry.
    val dir = folder("Makefile" to makefile.replace("tests", "libx.so"), "main.c" to "int main(void) { return 0; }\n")
    val project = open(dir)
    // Waits until work already queued on the EDT has run, so the run configurations exist before
    // they are read.
    onEdt { }
    val manager = CLionRunConfigurationManager.getInstance(project)
    fun names() = manager.allSettings.map { it.configuration.name }
    fun selectedBuilds() = ExtensionPointName<CidrBuildConfigurationProvider>("com.intellij.cidr.buildConfigurationProvider")
      .extensionList.flatMap { it.getBuildableConfigurations(project) }.map { it.name }
    // clean and main.o get no run configuration, and the rest follow the target order.
    assertEquals(listOf("all", "libx.so", "app"), names())
    assertEquals(listOf("all"), selectedBuilds())
    // The second configuration is the one for libx.so.
    val lib = manager.allSettings[1]
    manager.selectedConfiguration = lib
    assertEquals(listOf("libx.so"), selectedBuilds())

    // Renaming the target drops libx.so, so lib's configuration now points at a target the project
    // no longer has.
    File(dir, "Makefile").writeText(makefile.replace("tests", "other"))
    assertTrue(reload(project))
    onEdt { }
    // Sorted, since only which names exist is checked after the reload.
    assertEquals(listOf("all", "app", "other"), names().sorted())
    assertThrows(MkCompoundConfigurationContext.BuildConfigurationProblemException::class.java) {
      MkCompoundConfigurationContext().getBuildConfiguration(lib.configuration as CLionNativeAppRunConfiguration)
    }
  }

  /** Records what the provider finds unexpected; stderr lines become errors. */
  private class Recorder : MkTargetExtractionErrorHandler {
    /**
     * A synchronized list keeps every addition even if callbacks arrive from several threads.
     */
    val seen: MutableList<String> = Collections.synchronizedList(mutableListOf())
    override fun onUnexpectedStdout(accumulatingErrorHandler: MkErrorHandler, line: String) {
      seen += "stdout: $line"
    }

    override fun onUnexpectedStderr(accumulatingErrorHandler: MkErrorHandler, line: String) {
      seen += "stderr: $line"
      // Only stderr lines are passed to the accumulating handler, so they alone reach the result's
      // errors; stdout lines and exit codes are just recorded.
      accumulatingErrorHandler.addError(line)
    }

    override fun onUnexpectedExitCode(accumulatingErrorHandler: MkErrorHandler, exitCode: Int) {
      seen += "exit code $exitCode"
    }
  }

  /**
   * Runs make with the first toolchain's environment, while legacy finds make by local path.
   */
  private val make = MkDefaultMakefileContentReader(CPPEnvironment(CPPToolchains.getInstance().toolchains.first()))
  private val legacy = MkLegacyMakefileContentReader(MkLocalPathBasedMakeLocator())

  /**
   * Runs the default target provider over one input; the default flags leave out targets with
   * slashes and built-in variables.
   */
  private fun read(reader: MkMakefileContentReader, input: MkMakeInput, recorder: Recorder = Recorder(),
                   flags: MkTargetExtractionFlags = MkTargetExtractionFlags.DEFAULT_FLAGS): MkTargetReadResult =
    MkDefaultMakefileTargetProvider(reader).readTargets(input, flags, recorder)

  @Test
  fun `make's data base sorts into targets, implicit targets and variables`() {
    // Variables and a define block come before the targets, and the colons inside the define block
    // must not yield targets.
    val dir = folder("Makefile" to """
      |# top: a comment
      |CC = gcc
      |FLAGS := -O2
      |define BLOCK
      |inside: a define block
      |more: lines
      |endef
      |""".trimMargin() + makefile)
    val recorder = Recorder()
    val result = read(make, MkMakeInput.MakefileDirectory(dir.toPath()), recorder)
    // Phony targets print with [.PHONY], and the expected list is in name order.
    assertEquals(listOf("all [.PHONY]", "app", "clean [.PHONY]", "main.o", "tests [.PHONY]"), result.targets.map { it.toString() })
    assertEquals(listOf("%.x", "%.y", ".c.y"), result.implicitTargets.map { it.name })
    assertEquals("gcc", result.variables["CC"])
    assertEquals("-O2", result.variables["FLAGS"])
    // Built-in variables such as MAKE_VERSION and the multi-line BLOCK are left out of the
    // variables.
    assertTrue("MAKE_VERSION" !in result.variables && "BLOCK" !in result.variables, result.variables.keys.toString())
    // every line of the data base sorted; make's "No rule to make target '.DEFAULT'" and its exit code are expected
    assertEquals(emptyList<String>(), recorder.seen)
    assertEquals(emptyList<Throwable>(), result.errors)

    // With both flags on, sub/tool joins the targets and built-in variables appear.
    val withSlashes = read(make, MkMakeInput.MakefileDirectory(dir.toPath()),
                           flags = MkTargetExtractionFlags(includeTargetsWithSlashes = true, includeBuiltinVariables = true))
    assertEquals("all app clean main.o sub/tool tests", withSlashes.targets.joinToString(" ") { it.name })
    assertTrue("MAKE_VERSION" in withSlashes.variables)
  }

  @Test
  fun `missing makefiles and a failing make go through the error handler`() {
    // This Makefile stops make at once, and the empty folder holds no makefile.
    val dir = folder("Makefile" to "\$(error broken makefile)\n", "empty/README" to "x")
    fun errors(input: MkMakeInput) = read(make, input).errors.map { it.message!! }
    // Each wrong input yields one error: a folder without a makefile, a file given as a folder, a
    // missing file, and a folder given as a file.
    assertTrue(errors(MkMakeInput.MakefileDirectory(File(dir, "empty").toPath())).single().startsWith("No makefile in"))
    assertTrue(errors(MkMakeInput.MakefileDirectory(File(dir, "Makefile").toPath())).single().startsWith("Not a directory"))
    assertTrue(errors(MkMakeInput.Makefile(File(dir, "gone.mk").path)).single().startsWith("No such file"))
    assertTrue(errors(MkMakeInput.Makefile(dir.path)).single().startsWith("Is a directory"))

    val recorder = Recorder()
    // On the failing Makefile the stderr line is recorded and becomes the only error; exit code 2
    // is recorded but adds no error.
    val result = read(make, MkMakeInput.MakefileDirectory(dir.toPath()), recorder)
    assertEquals(listOf("stderr: Makefile:1: *** broken makefile.  Stop.", "exit code 2"), recorder.seen)
    assertEquals(1, result.errors.size)
  }

  @Test
  fun `the legacy and the file-reading readers serve readTargets too`() {
    // Inserts a conditional with a commented line before tests, and its colons must not produce
    // targets in any reader.
    val dir = folder("Makefile" to makefile.replace("tests:", "ifneq (\$(MODE):x,)\n# note: x\nendif\ntests:"))
    val input = MkMakeInput.Makefile(File(dir, "Makefile").path)
    val expected = listOf("all [.PHONY]", "app", "clean [.PHONY]", "main.o", "tests [.PHONY]")
    // All three readers must give the same targets, keep %.x as implicit, and report nothing
    // unexpected.
    for (reader in listOf(make, legacy, MkFileReadingMakefileContentReader())) {
      val recorder = Recorder()
      val result = read(reader, input, recorder)
      assertEquals(expected, result.targets.map { it.toString() }, reader.javaClass.simpleName)
      assertTrue("%.x" in result.implicitTargets.map { it.name }, reader.javaClass.simpleName)
      assertEquals(emptyList<String>(), recorder.seen, reader.javaClass.simpleName)
    }
    // a makefile read through to its end is a success
    var exitCode: Int? = null
    // Calls read directly with no-op output callbacks and an empty result, keeping only the exit
    // code.
    MkFileReadingMakefileContentReader().read(input, MakeSwitchBuilder.getInstance(), { _, _ -> }, { _, _ -> }, { exitCode = it }, MkDefaultTargetReadResult())
    assertEquals(0, exitCode)
    // The legacy reader reports a missing folder as No such file.
    assertTrue(read(legacy, MkMakeInput.MakefileDirectory(File(dir, "none").toPath())).errors.single().message!!.startsWith("No such file"))
  }
}
