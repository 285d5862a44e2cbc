package com.jetbrains.cidr.cpp.makefile

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.CidrProjectOpenProcessor
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import javax.swing.SwingUtilities

/** A folder with the given files (path to text) in a new temporary directory. */
fun folder(vararg files: Pair<String, String>): File {
  // Canonical, so paths built from it match paths with symlinks resolved.
  val dir = Files.createTempDirectory("mk").toFile().canonicalFile
  // mkdirs lets nested paths such as "sub/Makefile" be written.
  for ((path, text) in files) File(dir, path).apply { parentFile.mkdirs() }.writeText(text)
  return dir
}

/** Two languages, per-file defines and include paths, a subfolder reached by `$(MAKE) -C` and by `cd … &&`. */
val DEMO = arrayOf(
  "Makefile" to """
    |all: hello
    |hello: main.o sub/helper.o sub/extra.o
    |	g++ -o hello main.o sub/helper.o sub/extra.o
    |main.o: main.c
    |	gcc -DGREETING=42 -Iinc -c main.c -o main.o
    |sub/helper.o:
    |	${'$'}(MAKE) -C sub
    |sub/extra.o: sub/extra.c
    |	cd sub && gcc -std=c99 -DEXTRA -c extra.c -o extra.o
    |clean:
    |	rm -f hello *.o sub/*.o
    |.PHONY: all clean
    |""".trimMargin(),
  "sub/Makefile" to "all: helper.o\nhelper.o: helper.cpp\n\tg++ -DVALUE=42 -I../inc -c helper.cpp -o helper.o\n",
  "inc/common.h" to "int helper(void);\n",
  "main.c" to "#include \"common.h\"\nint main(void) { return helper() - GREETING; }\n",
  "sub/helper.cpp" to "extern \"C\" int helper(void) { return VALUE; }\n",
  "sub/extra.c" to "int extra(void) { return 0; }\n")

/** Opens the folder as CLion does, through the registered project open processors; the project gets linked and loaded. */
fun open(dir: File): Project {
  val file = LocalFileSystem.getInstance().findFileByIoFile(dir)!!
  val processor = ExtensionPointName<CidrProjectOpenProcessor>("com.intellij.projectOpenProcessor").extensionList
    .first { it.canOpenProject(file) }
  // first throws if no processor accepts the folder; the !! fails if opening gives no project.
  return processor.openProjectAndFile(file)!!
}

fun reload(project: Project): Boolean = ExternalSystemUtil.refreshProject(project, ID, project.basePath!!, null)

/** The resolve configurations of the last load, by path relative to the project folder. */
fun configurations(project: Project): Map<String, ExternalResolveConfiguration> =
  ExternalWorkspace.findExternalModuleNodes(project)
    .flatMap { ExternalSystemApiUtil.find(it, ExternalModule.OC_MODULE_KEY)?.data?.resolveConfigurations.orEmpty() }
    .associateBy { it.file.relativeTo(File(project.basePath!!)).path }

/** What the body prints to standard output. */
fun printed(body: () -> Unit): String {
  val old = System.out
  val buffer = ByteArrayOutputStream()
  // Autoflush, so all output is in the buffer before it is read.
  System.setOut(PrintStream(buffer, true))
  try {
    body()
  }
  finally {
    // Restored even when body throws.
    System.setOut(old)
  }
  return buffer.toString()
}

/**
 * Blocks until body has run; Swing's invokeAndWait throws when called on the EDT itself.
 */
fun onEdt(body: () -> Unit) = SwingUtilities.invokeAndWait(body)
