/*
 * Exercises the Makefile settings end to end. It covers the settings page edited through the test
 * dialog manager, the refresh actions and quick fixes, migration of stored settings, the settings
 * facade, detection of changed Makefiles, and a switch to a remote toolchain. The companion's page
 * helper is the shared piece: it runs on the EDT, installs a user-edits callback that maps each
 * label's text to the field after it, lets the test edit those fields, and clears the callback
 * afterwards. Label texts come from the bundles, so no test hard-codes them.
 */
package com.jetbrains.cidr.cpp.makefile

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.ExternalSystemManager
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.task.ProjectTaskManager
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.fields.ExpandableTextField
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.project.resolver.issues.MakefileBrowseQuickFix
import com.jetbrains.cidr.cpp.makefile.project.resolver.issues.MakefileOpenSettingsQuickFix
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CriticalAnalysisFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.RemoteNotSupportedFailure
import com.jetbrains.cidr.cpp.makefile.settings.EFFECTIVE_DEFAULT_BUILD_OPTIONS
import com.jetbrains.cidr.cpp.makefile.settings.MakefileProjectSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsFacade
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsState
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.project.CidrRootConfiguration
import com.jetbrains.cidr.system.RemoteHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.io.File
import java.util.concurrent.TimeUnit
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JTextField

class MakefileSettingsTest {
  /**
   * Target all builds a.o and target other builds b.o with $(FLAGS), so switches that set FLAGS
   * show up only on b.c.
   */
  private val twoTargets = arrayOf(
    "Makefile" to "all: a.o\na.o: a.c\n\tgcc -c a.c -o a.o\nother: b.o\nb.o: b.c\n\tgcc \$(FLAGS) -c b.c -o b.o\n",
    "a.c" to "int a;\n", "b.c" to "int b;\n")

  @Test
  fun `settings page stores the edits for the next reload and build`() {
    val project = open(folder(*twoTargets))
    var hint: String? = null
    page({ fields ->
      hint = (fields.getValue(BUILD_OPTIONS) as ExpandableTextField).emptyText.text
      (fields.getValue(BUILD_TARGET) as JTextField).text = " other "
      (fields.getValue(SWITCHES) as JTextField).text = "FLAGS=-DSW"
      (fields.getValue(BUILD_OPTIONS) as JTextField).text = "--jobs=1"
    }) { ActionManager.getInstance().getAction("Makefile.OpenSettings")!!.actionPerformed(event(project)) }
    assertEquals(EFFECTIVE_DEFAULT_BUILD_OPTIONS, hint)
    with(MakefileSettingsFacade(project)) {
      // cleanTarget was not edited and reads clean.
      assertEquals(listOf("other", "clean", "FLAGS=-DSW", "--jobs=1"), listOf(buildTarget, cleanTarget, switches, buildOptions))
    }
    assertFalse(linkedPath(project) in dirty(project), "only a toolchain change needs a reload")

    assertTrue(reload(project))
    // The reload uses the new switches: FLAGS=-DSW reaches b.c's compile line as -DSW.
    assertEquals(listOf("-DSW"), configurations(project).getValue("b.c").compilerSwitches)
    val out = printed {
      val task = ProjectTaskManager.getInstance(project).createBuildTask(false, MakefileBuildConfiguration(listOf("other")))
      // Waits at most five minutes for the build of target other.
      ProjectTaskManager.getInstance(project).run(task).blockingGet(5, TimeUnit.MINUTES)
    }
    // The stored build options come before the target on the printed make line.
    assertTrue("make --jobs=1 other" in out, out)
  }

  @Test
  fun `nothing linked shows the empty page and hides the refresh actions, quick fixes open the page and the browser, a critical failure links its quick fix`() {
    // A project on an empty folder has nothing linked, so its settings page shows only the empty
    // text.
    val bare = ProjectManager.getInstance().openProject(folder().toPath())
    val seen = mutableListOf<Component>()
    // edit does nothing and look collects every component of the dialog, so the test can check
    // that no text field or combo box appeared.
    page({ _ -> }, { seen += components(it) }) { MakefileOpenSettingsQuickFix().runQuickFix(bare, DataContext { null }) }
    assertTrue(seen.any { it is JBPanelWithEmptyText && it.emptyText.text == MakefileBundle.message("configurable.empty.text") })
    assertFalse(seen.any { it is JTextField || it is JComboBox<*> })
    assertTrue(MakefileSettings.getInstance(bare).linkedProjectsSettings.isEmpty())

    val linked = open(folder(*twoTargets))
    for (id in listOf("Makefile.RefreshProject", "Makefile.CleanAndRefreshProject")) {
      val action = ActionManager.getInstance().getAction(id)!!
      // Each refresh action must be hidden for the unlinked project and visible for the linked
      // one.
      assertEquals(listOf(false, true), listOf(bare, linked).map { p -> event(p).also(action::update).presentation.isVisible }, id)
    }

    val url = "https://www.gnu.org/software/make/manual/"
    assertTrue("ide | browse $url" in printed { MakefileBrowseQuickFix(url).runQuickFix(linked, DataContext { null }) })

    for (failure in listOf(CriticalAnalysisFailure("make failed"), RemoteNotSupportedFailure())) {
      // Takes the first href in the failure's details, so the check needs the details to link to
      // one of the failure's own quick fixes by id.
      val href = Regex("<a href=\"([^\"]+)\">").find(failure.details!!)?.groupValues?.get(1)
      assertTrue(failure.quickFixes.any { it.id == href }, failure.details)
    }
  }

  @Test
  fun `version 1 settings lose the dry-run switches on load, version 2 settings stay`() {
    // Opens a project on an empty folder and loads one stored linked entry at its base path. The
    // returned entry is what loadState left after any migration.
    fun load(version: Int, switches: String): Pair<Project, MakefileProjectSettings> {
      val project = ProjectManager.getInstance().openProject(folder().toPath())
      val stored = MakefileProjectSettings(buildTarget = "t", switches = switches, version = version)
        .also { it.externalProjectPath = project.basePath }
      MakefileSettings.getInstance(project).loadState(MakefileSettingsState().also { it.linkedExternalProjectsSettings = mutableSetOf(stored) })
      return project to MakefileSettings.getInstance(project).linkedProjectsSettings.single()
    }
    // Version 1 drops --just-print, --print-directory and --keep-going, keeps -j4, VAR=x and -C
    // sub in order, moves to version 2 and keeps the build target; the migrated project is then
    // marked dirty.
    val (old, migrated) = load(1, "--just-print -j4 --print-directory VAR=x --keep-going -C sub")
    assertEquals(listOf("-j4 VAR=x -C sub", 2, "t"), listOf(migrated.switches, migrated.version, migrated.buildTarget))
    assertTrue(old.basePath in dirty(old))

    // Version 2 switches are kept as stored, even dry-run ones, and nothing is marked dirty.
    val (current, kept) = load(2, "--just-print --keep-going")
    assertEquals("--just-print --keep-going", kept.switches)
    assertTrue(dirty(current).isEmpty())
  }

  @Test
  fun `facade applies to the linked project of its path or adds its own`() {
    val project = ProjectManager.getInstance().openProject(folder().toPath())
    val a = project.basePath!!
    fun paths() = MakefileSettings.getInstance(project).linkedProjectsSettings.map { it.externalProjectPath }
    onEdt {
      // Without a path the facade takes the project's base path, and applying it links that path.
      MakefileSettingsFacade(project).also { assertEquals(a, it.externalProjectPath) }.apply(project)
      assertEquals(listOf(a), paths())

      val facade = MakefileSettingsFacade(project, "/elsewhere")
      facade.buildTarget = "x"
      facade.externalProjectPath = "/b"
      // Setting fields on a facade changes nothing until apply: the entry linked at a still has
      // build target all.
      assertEquals(listOf("all", a), MakefileUtil.linkedProjectSettings(project).map { it.buildTarget } + paths())
      // apply with a as the old path replaces the entry at a with one at /b that carries target x.
      facade.apply(project, a)
      assertEquals(listOf("/b"), paths())
      assertEquals("x", MakefileSettingsFacade(project, "/b").asExecutionSettings().buildTarget)

      // /c matches no linked entry, so apply adds a second one after /b.
      MakefileSettingsFacade(project).also { it.externalProjectPath = "/c" }.apply(project)
      assertEquals(listOf("/b", "/c"), paths())
    }
  }

  @Test
  fun `a changed Makefile names the linked project that holds it`() {
    // sub/Makefile lies inside the linked folder, so a change to it names the same project.
    val dir = folder(*twoTargets, "sub/Makefile" to "all:\n")
    val project = open(dir)
    val path = linkedPath(project)
    // A directory named like a makefile must not count as one.
    File(dir, "GNUmakefile").mkdir()
    // The Makefile system's manager is picked out of all registered external system managers.
    val manager = ExtensionPointName<ExternalSystemManager<*, *, *, *, *>>("com.intellij.externalSystemManager")
      .extensionList.filterIsInstance<MakefileManager>().single()
    fun changed(file: File) = manager.getAffectedExternalProjectPath(file.path, project)
    assertEquals(path, changed(File(dir, "Makefile")))
    assertEquals(path, changed(File(dir, "sub/Makefile")))
    assertNull(changed(File(dir, "a.c")))
    assertNull(changed(File(dir, "GNUmakefile")), "a directory")
    // dir plus x shares dir's path as a string prefix but is another folder, so matching goes by
    // folder, not by text.
    assertNull(changed(File(dir.path + "x", "Makefile")), "a sibling folder")
    // A Makefile in another folder that no project links gives null.
    assertNull(changed(File(folder(*twoTargets), "Makefile")))

    // The watched files include the Makefile but not the directory named GNUmakefile.
    val watched = manager.getAffectedExternalProjectFiles(path, project)
    assertTrue(File(dir, "Makefile") in watched, watched.toString())
    assertFalse(File(dir, "GNUmakefile") in watched, watched.toString())
  }

  @Test
  fun `a remote toolchain marks the project dirty and uploads it before the analysis`() {
    val host = RemoteHost("t3-remote")
    val toolchain = CPPToolchains.Toolchain(host.name, host, CPPToolSet())
    // The remote toolchain is appended, so toolchains.first() used elsewhere stays the local one;
    // finally removes it again for the tests that follow.
    CPPToolchains.getInstance().toolchains += toolchain
    try {
      val dir = folder(*twoTargets)
      val project = open(dir)
      val path = linkedPath(project)
      // An excluded folder under the project, which the upload below must pass along.
      CidrRootConfiguration.getInstance(project).excludeRoots += File(dir, "out")
      page({ (it.getValue(TOOLCHAIN) as JComboBox<*>).selectedItem = host.name }) {
        ActionManager.getInstance().getAction("Makefile.OpenSettings")!!.actionPerformed(event(project))
      }
      assertEquals(host.name, MakefileSettingsFacade(project).toolchainName)
      // Changing the toolchain is the change that marks the linked path dirty.
      assertTrue(path in dirty(project))

      val out = printed { assertTrue(reload(project)) }
      // The host records exactly one upload, of the linked path with the excluded folder.
      assertEquals(listOf(path to listOf(File(dir, "out").path)), host.syncedPaths)
      // The upload must be printed before the analysis stage starts; a missing line gives -1 and
      // fails the range.
      assertTrue(out.indexOf("ide | upload $path") in 0 until out.indexOf("started: Analysis"), out)
      assertEquals(setOf("a.c"), configurations(project).keys)
    }
    finally {
      CPPToolchains.getInstance().toolchains -= toolchain
    }
  }

  /**
   * Label texts used as keys into the field map that page hands to edit.
   */
  private companion object {
    val BUILD_OPTIONS = MakefileBundle.message("build.options.label")
    val SWITCHES = MakefileBundle.message("switches.field.label")
    val BUILD_TARGET = MakefileBundle.message("build.target.label")
    val TOOLCHAIN = ToolchainsBundle.message("cpp.toolchain")

    /**
     * An action event whose data context answers null for every key.
     */
    fun event(project: Project) = AnActionEvent(project, Presentation(), DataContext { null })

    /**
     * single() fails unless exactly one path is linked.
     */
    fun linkedPath(project: Project): String = MakefileUtil.linkedProjectSettings(project).single().externalProjectPath

    /**
     * Paths the external projects watcher holds as needing a reload.
     */
    fun dirty(project: Project) = ExternalProjectsManager.getInstance(project).externalProjectsWatcher.dirtyPaths

    /**
     * Pre-order depth-first walk: each component, then all of its descendants, in child order.
     */
    fun components(root: Container): List<Component> =
      root.components.flatMap { listOf(it) + if (it is Container) components(it) else emptyList() }

    /** Opens a page on the EDT; the user edits the field after each label (by label text), then presses OK. */
    fun page(edit: (Map<String, JComponent>) -> Unit, look: (JComponent) -> Unit = {}, open: () -> Unit) = onEdt {
      // The callback gets the dialog's root component when the page opens.
      TestDialogManager.setUserEdits { root ->
        look(root)
        val all = components(root)
        // Pairs each JLabel with the first later text field, combo box or label. When another
        // label comes first, the label has no field and is dropped. The key is the label text
        // without trailing colons, and with duplicate texts toMap keeps the last field.
        edit(all.withIndex().filter { it.value is JLabel }.mapNotNull { (i, label) ->
          val field = all.drop(i + 1).firstOrNull { it is JTextField || it is JComboBox<*> || it is JLabel }
          (field as? JComponent)?.takeIf { it !is JLabel }?.let { (label as JLabel).text.trimEnd(':') to it }
        }.toMap())
      }
      try {
        open()
      }
      finally {
        // Cleared even when open throws, so later dialogs are not edited.
        TestDialogManager.setUserEdits(null)
      }
    }
  }
}
