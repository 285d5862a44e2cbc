/*
 * Checks how a folder becomes a Makefile project. The open processor accepts only a folder or file
 * that holds a makefile. Opening a folder links it and fills per-file resolve configurations,
 * including for files built in a subfolder.
 */
package com.jetbrains.cidr.cpp.makefile

import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.cpp.makefile.wizard.MakefileProjectOpenProcessor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class MakefileProjectTest {
  @Test
  fun `opens only a folder or file with a makefile and links it`() {
    val processor = MakefileProjectOpenProcessor()
    val fs = LocalFileSystem.getInstance()
    assertFalse(processor.canOpenProject(fs.findFileByIoFile(folder("README" to "x"))!!))
    val dir = folder("GNUmakefile" to "all:\n\tgcc -c a.c -o a.o\n", "a.c" to "int a;\n")
    assertTrue(processor.canOpenProject(fs.findFileByIoFile(File(dir, "GNUmakefile"))!!))
    val project = open(dir)
    assertTrue(MakefileUtil.isMakefileProject(project))
    assertEquals(listOf("a.c"), configurations(project).keys.toList())
  }

  @Test
  fun `load gives each source file its compiler and switches`() {
    val project = open(folder(*DEMO))
    val files = configurations(project)
    assertEquals(setOf("main.c", "sub/helper.cpp", "sub/extra.c"), files.keys)
    with(files.getValue("main.c")) {
      assertEquals("C", language)
      assertEquals(listOf("-DGREETING=42", "-Iinc"), compilerSwitches)
    }
    with(files.getValue("sub/helper.cpp")) {
      assertEquals("C++", language)
      // helper.cpp is compiled by sub/Makefile through $(MAKE) -C sub, so it runs in sub and its
      // -I../inc stays relative to sub.
      assertEquals("sub", workingDirectory.name)
      assertEquals(listOf("-DVALUE=42", "-I../inc"), compilerSwitches)
    }
    // extra.c is compiled after cd sub, so it also gets sub as its working directory.
    assertEquals("sub", files.getValue("sub/extra.c").workingDirectory.name)
  }
}
