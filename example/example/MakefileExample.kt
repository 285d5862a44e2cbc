// The start: does CLion's part for one folder and the user's steps, through the plug-in's own open processor,
// actions, task runners and pages, printing what CLion would show.
package example

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.externalSystem.ExternalSystemAutoImportAware
import com.intellij.openapi.externalSystem.ExternalSystemManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskManager
import com.intellij.task.ProjectTaskRunner
import com.jetbrains.cidr.CidrProjectOpenProcessor
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildManager
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildTarget
import com.jetbrains.cidr.cpp.execution.external.build.api.CLionExternalConfigurationProvider
import com.jetbrains.cidr.cpp.execution.external.build.ui.CLionExternalTargetConfigurable
import com.jetbrains.cidr.cpp.execution.manager.CLionRunConfigurationManager
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTargetsManager
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.build.CidrBuildConfigurationProvider
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace
import com.jetbrains.cidr.system.RemoteHost
import org.jdom.output.XMLOutputter
import org.jetbrains.concurrency.Promise
import java.awt.Container
import java.io.File
import java.util.concurrent.TimeUnit
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/**
 * Printed when fewer than two arguments are given or when a step name is not recognised; each step
 * reads its parameters from the arguments that follow it.
 */
private const val USAGE = """usage: FOLDER STEP...
steps: open | reload | clean-reload | build [TARGET] | clean | answer ok|cancel | show-clean-dialog [CLEAN_TARGET]
       settings [build-options=..] [switches=..] [build-target=..] [clean-target=..] [toolchain=..]
       remote-toolchain NAME | custom NAME MAKE_TARGETS | build-custom NAME | changed FILE"""

/**
 * Treats the arguments as a queue: the first is the folder, and the rest are steps run in order,
 * each taking its own parameters from the front of the queue before the next step starts.
 */
fun main(args: Array<String>) {
  // Set before any AWT class loads so that Swing code can run without a display.
  System.setProperty("java.awt.headless", "true")
  // A folder alone does nothing, so at least one step is required; exit code 2 marks a usage
  // error.
  if (args.size < 2) {
    println(USAGE)
    exitProcess(2)
  }
  // Made absolute so the file system lookup in open does not depend on the working directory.
  val folder = File(args[0]).absoluteFile
  // Stays null until an open step succeeds; it also stays null if no processor accepts the folder
  // or opening returns null.
  var project: Project? = null
  val steps = args.drop(1).toMutableList()
  while (steps.isNotEmpty()) {
    val step = steps.removeAt(0)
    // Takes the next argument only if it is not a step name, and otherwise returns an empty
    // string. For example, "build clean" gives build an empty target, and clean then runs as its
    // own step; "custom x" gives custom an empty second argument.
    fun arg(): String = if (steps.isEmpty() || steps[0] in STEPS) "" else steps.removeAt(0)
    println("== $step")
    // Lazy, so only steps that use p need an opened project; for the others (open, answer,
    // remote-toolchain) it is never evaluated. Evaluating it without a project throws, which ends
    // the run.
    val p by lazy { project ?: error("open the folder first") }
    // The answer step only sets the exit code of the next dialog, so it must come before the step
    // that shows that dialog.
    when (step) {
      "open" -> project = open(folder)
      "reload" -> action(p, "Makefile.RefreshProject").also { show(p) }
      "clean-reload" -> action(p, "Makefile.CleanAndRefreshProject").also { show(p) }
      "build" -> build(p, arg())
      "clean" -> runTask(p, CidrCleanTask(selectedConfiguration(p)))
      "answer" -> TestDialogManager.setTestDialog(if (arg() == "cancel") DialogWrapper.CANCEL_EXIT_CODE else DialogWrapper.OK_EXIT_CODE)
      "show-clean-dialog" -> arg().let { target -> onEdt { edits(mapOf(MakefileBundle.message("clean.confirmation.clean.target.field.text") to target)) { action(p, "Makefile.ShowCleanConfirmDialog") } } }
      "settings" -> settings(p, generateSequence { arg().takeIf { it.isNotEmpty() } }.toList())
      "remote-toolchain" -> arg().let { CPPToolchains.getInstance().toolchains += CPPToolchains.Toolchain(it, RemoteHost(it), CPPToolSet()) }
      "custom" -> custom(p, arg(), arg())
      "build-custom" -> buildCustom(p, arg())
      "changed" -> changed(p, File(arg()).absolutePath)
      else -> println(USAGE)
    }
    // An empty invokeAndWait returns only after everything already queued on the event thread has
    // run, so a step's queued work and output finish before the next step starts.
    onEdt { }
  }
  // Reached only when every step returned normally; a step that throws ends the program before
  // this line.
  exitProcess(0)
}

/**
 * Used by arg() to tell where a step's parameters end, so it has to list every step name handled
 * in main.
 */
private val STEPS = setOf("open", "reload", "clean-reload", "build", "clean", "answer", "show-clean-dialog", "settings",
                          "remote-toolchain", "custom", "build-custom", "changed")

private fun open(folder: File): Project? {
  // Fails if the folder is not in the local file system, for example because it does not exist.
  val file = LocalFileSystem.getInstance().findFileByIoFile(folder) ?: error("no such folder: $folder")
  // Uses the first registered open processor that accepts the folder, just as the IDE picks a
  // processor for an opened directory.
  val processor = ExtensionPointName<CidrProjectOpenProcessor>("com.intellij.projectOpenProcessor").extensionList
    .firstOrNull { it.canOpenProject(file) }
  if (processor == null) {
    println("ide | no project to open in $folder")
    return null
  }
  // Prints the loaded model only when a project was actually opened.
  return processor.openProjectAndFile(file)?.also { show(it) }
}

/**
 * Follows the IDE's order: update decides the presentation, and the action runs only if that
 * leaves it enabled and visible.
 */
private fun action(project: Project, id: String) {
  val action = ActionManager.getInstance().getAction(id)!!
  // The data context answers null for every key, so the action gets only the project passed to the
  // event.
  val event = AnActionEvent(project, Presentation(), DataContext { null })
  action.update(event)
  // When the action is unavailable, prints its presentation text, or its id if it has no text,
  // instead of running it.
  if (event.presentation.isEnabledAndVisible) action.actionPerformed(event) else println("ide | ${event.presentation.text ?: id} is not available")
}

/** Prints the loaded project: per source file its compiler and switches, the build targets, the run configurations. */
private fun show(project: Project) {
  // Drains the event thread first, so the model printed below includes the results of work queued
  // there.
  onEdt { }
  for (module in ExternalWorkspace.findExternalModuleNodes(project)) {
    // Modules without C/C++ data contribute no files.
    val configurations = ExternalSystemApiUtil.find(module, ExternalModule.OC_MODULE_KEY)?.data?.resolveConfigurations.orEmpty()
    // Sorted by file so the output stays in the same order from run to run.
    for (c in configurations.sortedBy { it.file }) {
      // Paths are printed relative to the project's base path, which must be set.
      println("file | ${c.file.relativeTo(File(project.basePath!!))} (${c.language}): ${c.compilerKind.name} ${c.compilerExecutable} ${c.compilerSwitches.joinToString(" ")}")
    }
  }
  for (target in project.getService(MakefileBuildTargetsManager::class.java).targets) {
    println("target | ${target.name} [${target.defaultConfiguration()?.category}]")
  }
  val manager = CLionRunConfigurationManager.getInstance(project)
  for (settings in manager.allSettings) println("run configuration | ${settings.configuration.name}")
  // For each registered provider, lists the configurations that the selected run configuration
  // would build.
  ExtensionPointName<CidrBuildConfigurationProvider>("com.intellij.cidr.buildConfigurationProvider").extensionList
    .flatMap { it.getBuildableConfigurations(project) }
    .forEach { println("selected run configuration builds | ${it.name}") }
}

/**
 * Uses the first Makefile configuration that any provider reports as cleanable, and falls back to
 * a configuration with no targets.
 */
private fun selectedConfiguration(project: Project): MakefileBuildConfiguration =
  ExtensionPointName<CidrBuildConfigurationProvider>("com.intellij.cidr.buildConfigurationProvider").extensionList
    .flatMap { it.getCleanableConfigurations(project) }.filterIsInstance<MakefileBuildConfiguration>().firstOrNull()
  ?: MakefileBuildConfiguration(emptyList())

private fun build(project: Project, targetName: String) {
  val target = project.getService(MakefileBuildTargetsManager::class.java).targets.firstOrNull { it.name == targetName }
  // Example: if "build all" names a known target, that target's own configurations are used; a
  // plain "build" uses the selected configuration; "build foo" with no target named foo builds a
  // new configuration for make target foo.
  val configurations = target?.buildConfigurations ?: listOf(if (targetName.isEmpty()) selectedConfiguration(project) else MakefileBuildConfiguration(listOf(targetName)))
  // Passes false as the incremental flag, so the build task is created as a full build.
  runTask(project, ProjectTaskManager.getInstance(project).createBuildTask(false, *configurations.toTypedArray()))
}

private fun runTask(project: Project, task: ProjectTask) = report(ProjectTaskManager.getInstance(project).run(task))

private fun report(result: Promise<ProjectTaskRunner.Result>) {
  // Waits for the task for up to ten minutes on this thread.
  val r = result.blockingGet(10, TimeUnit.MINUTES)
  // The checks are made in order: a null or aborted result counts as aborted even if it also has
  // errors.
  println("ide | result: " + when {
    r == null || r.isAborted -> "aborted"
    r.hasErrors() -> "failed"
    else -> "success"
  })
}

/**
 * Maps the short keys of the settings step to the label texts shown on the settings page; keys not
 * listed here are used as label texts as they are.
 */
private val SETTING_LABELS = mapOf(
  "build-options" to MakefileBundle.message("build.options.label"),
  "switches" to MakefileBundle.message("switches.field.label"),
  "build-target" to MakefileBundle.message("build.target.label"),
  "clean-target" to MakefileBundle.message("clean.target.label"),
  "toolchain" to ToolchainsBundle.message("cpp.toolchain"))

private fun settings(project: Project, values: List<String>) {
  // Splits each value at its first '='. For example, "build-target=all" becomes the build target
  // label mapped to "all". A value without '=' becomes its own key and its own value. When a key
  // repeats, the last value wins.
  val byLabel = values.associate { it.substringBefore('=').let { key -> (SETTING_LABELS[key] ?: key) to it.substringAfter('=') } }
  // The edits are registered before the action opens the settings dialog, and both happen on the
  // event thread.
  onEdt { edits(byLabel) { action(project, "Makefile.OpenSettings") } }
  // Read after the dialog has closed, to show what the page actually stored.
  MakefileUtil.linkedProjectSettings(project).forEach {
    println("ide | stored: build target '${it.buildTarget}', clean target '${it.cleanTarget}', switches '${it.switches}', build options '${it.buildOptions}'")
  }
}

/** Plays the user on the next dialog or page: types each value into the field after the label. */
private fun edits(values: Map<String, String>, body: () -> Unit) {
  // The handler receives a dialog's root container and fills its fields before the dialog is
  // answered.
  TestDialogManager.setUserEdits { root ->
    val components = mutableListOf<java.awt.Component>()
    // Walks the tree depth first with each parent before its children, so a field that follows its
    // label in the layout also follows it in the list.
    fun collect(c: Container): Unit = c.components.forEach { components += it; if (it is Container) collect(it) }
    collect(root)
    // Empty values are skipped, so "clean-target=" or a clean dialog step without a target leaves
    // the field unchanged.
    for ((label, value) in values.filterValues { it.isNotEmpty() }) {
      // Trailing colons are removed before comparing, so a label "Name:" matches the key "Name".
      val at = components.indexOfFirst { it is JLabel && it.text?.trimEnd(':') == label }
      // Uses the first text field or combo box anywhere after the label. If the label is missing,
      // at is -1, takeIf yields null and "no field" is printed. For a combo box with no item whose
      // text equals the value, the selection is left unchanged without any message.
      when (val field = components.drop(at + 1).firstOrNull { it is JTextField || it is JComboBox<*> }.takeIf { at >= 0 }) {
        is JTextField -> field.text = value
        is JComboBox<*> -> (0 until field.itemCount).firstOrNull { field.getItemAt(it).toString() == value }?.let { field.selectedIndex = it }
        else -> println("ide | no field '$label'")
      }
    }
  }
  // Removed even if the body throws, so later dialogs are not edited with these values.
  try { body() } finally { TestDialogManager.setUserEdits(null) }
}

/**
 * Uses the first external configuration provider that supports the project; first() throws if
 * there is none.
 */
private fun provider(project: Project) =
  ExtensionPointName<CLionExternalConfigurationProvider>("com.intellij.clion.externalConfigurationProvider").extensionList
    .first { it.isSupported(project) }

/** Adds a custom build target whose build step makes the given targets, as CLion's custom targets page does. */
private fun custom(project: Project, name: String, makeTargets: String) {
  val provider = provider(project)
  // Builds the custom targets page without a display and puts the make targets into its first text
  // field.
  val component = provider.newControl(project).getComponent(null, CLionExternalTargetConfigurable(null), true)
  ((component.createComponent() as Container).components.first { it is JTextField } as JTextField).text = makeTargets
  // Null means the page produced no build step from what was typed.
  val configuration = component.getConfiguration()
  if (configuration == null) {
    println("ide | no custom build target: nothing to make")
    return
  }
  val manager = CLionExternalBuildManager.getInstance(project)
  // Any existing target with the same name is dropped first, so repeating the custom step with one
  // name leaves a single target.
  manager.setTargets(manager.targets.filter { it.name != name } +
                     CLionExternalBuildTarget(name, listOf(CLionExternalBuildConfiguration(name, configuration, null))))
  // Goes through the stored state and back: the XML is printed, then read back, so show prints the
  // targets restored from it.
  val stored = manager.writeState()
  println("ide | stored: " + XMLOutputter().outputString(stored))
  manager.readState(stored)
  show(project)
}

private fun buildCustom(project: Project, name: String) {
  // Throws if no custom target has this name; only its first configuration is built.
  val configuration = CLionExternalBuildManager.getInstance(project).targets.first { it.name == name }.buildConfigurations.first()
  // Runs the build step directly through the provider's runner rather than the task manager, using
  // a new object as the session id.
  report(provider(project).runner.run(project, configuration.build!!, Any(), CidrBuildEvent(configuration), ProjectTaskContext()))
}

/** What the auto-reload watcher asks the plug-in when a file changes. */
private fun changed(project: Project, path: String) {
  // Takes the first registered external system manager and uses it through its auto-import
  // interface.
  val manager = ExtensionPointName<ExternalSystemManager<*, *, *, *, *>>("com.intellij.externalSystemManager").extensionList
    .first() as ExternalSystemAutoImportAware
  // A null affected path, meaning no project needs reloading, is printed as "nothing".
  println("ide | $path changed: reload ${manager.getAffectedExternalProjectPath(path, project) ?: "nothing"}")
  // For each linked Makefile project, lists the files whose changes the manager reports as
  // affecting it.
  for (settings in MakefileUtil.linkedProjectSettings(project)) {
    println("ide | watched: " + manager.getAffectedExternalProjectFiles(settings.externalProjectPath, project).joinToString())
  }
}

/**
 * Runs the body on the event thread and waits for it; it must not be called from that thread,
 * where invokeAndWait throws.
 */
private fun onEdt(body: () -> Unit) = SwingUtilities.invokeAndWait(body)

