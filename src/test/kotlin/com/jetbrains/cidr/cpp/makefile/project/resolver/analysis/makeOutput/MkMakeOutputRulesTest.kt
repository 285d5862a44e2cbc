/*
 * Tests how make's output becomes compilation commands. The lexer classifies single lines: make's
 * own messages, directory changes, compiler commands, and commands wrapped in libtool or ccache.
 * The POSIX shell parser splits command chains into single commands. The project model parser
 * reads stdout and stderr channels and keeps a directory stack, so each command gets its
 * directory. The merger combines the previous snapshot with the commands a new load printed. Lexer
 * tests go through lex, which turns each result into a short string, so every expectation is a
 * plain list of strings.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.cidr.cpp.makefile.ID
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.folder
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileCommandsMerger
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkProjectResolverPolicy
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkProjectModelLexResult.*
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.shellScriptParsers.MkPosixShellParser
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.NoRuleToMakeTarget
import com.jetbrains.cidr.cpp.makefile.settings.MakefileExecutionSettings
import com.jetbrains.cidr.cpp.makefile.util.MkRegistryPropertiesProvider
import com.jetbrains.cidr.cpp.makefile.util.command.MkCommandTerminatorType.*
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class MkMakeOutputRulesTest {
  /**
   * Uses the first configured toolchain; first() throws NoSuchElementException when none is
   * configured.
   */
  private val env = CPPEnvironment(CPPToolchains.getInstance().toolchains.first())
  /**
   * The empty foo.c is what the VPATH case relies on: `test -f 'foo.c'` succeeds in this folder,
   * so no prefix is added, while bar.c is absent and gets ../src/.
   */
  private val dir = folder("foo.c" to "")
  private val lexer = MkProjectModelLexer(dir.toPath(), env, propertiesProvider = MkRegistryPropertiesProvider)

  /** What the lexer makes of one line of make's output, in the project folder. */
  private fun lex(line: String) = lexer.lex(line, listOf(MkParsedArg(dir.path))).map {
    // This when is the lambda's value, so it must be exhaustive; a new kind of lexer result will
    // not compile until it gets a branch here.
    when (it) {
      is EnteringDirectory -> "enter ${it.directoryPath}"
      is LeavingDirectory -> "leave ${it.directoryPath}"
      // The unknown-directory results carry no path, so they are matched by equality rather than
      // by type.
      EnteringUnknownDirectory -> "enter ?"
      LeavingUnknownDirectory -> "leave ?"
      is MkUntrackableDirectoryChange -> "untrackable ${it.command.value}"
      is MkMakeServiceMessage -> "service ${it.message}"
      is MkMakeError -> "error ${it.message}"
      is MkNoRuleToMakeTarget -> "no rule ${it.target}"
      is MkMakeFatalError -> "fatal ${it.message}"
      is MkLexerWarning -> "warning ${it.message}"
      is MkCompilationCommand -> "compile ${it.args.joinToString(" ")}"
      // Every command not recognised as a compilation collapses to the single word "other".
      OtherCommand -> "other"
    }
  }.toList()

  @Test
  fun `lexer tells make's own lines apart`() {
    assertEquals(listOf("enter /p/sub"), lex("make[2]: Entering directory '/p/sub'"))
    // The gmake prefix and the backtick-and-quote form are accepted too, and both quote marks are
    // stripped from the path.
    assertEquals(listOf("leave /p/sub"), lex("gmake: Leaving directory `/p/sub'"))
    assertEquals(listOf("enter ?"), lex("make: Entering an unknown directory"))
    assertEquals(listOf("leave ?"), lex("make[1]: Leaving an unknown directory"))
    assertEquals(listOf("service Nothing to be done for 'all'."), lex("make: Nothing to be done for 'all'."))
    assertEquals(listOf("service 'a.o' is up to date."), lex("make[1]: 'a.o' is up to date."))
    assertEquals(listOf("error x.mk: No such file or directory"), lex("make: x.mk: No such file or directory"))
    // A fatal line keeps only the text after the "*** " marker.
    assertEquals(listOf("fatal [Makefile:3: a.o] Error 1"), lex("make: *** [Makefile:3: a.o] Error 1"))
    // This line also starts with "*** ", yet it yields its own kind; the quotes and the trailing
    // ".  Stop." are dropped from the target.
    assertEquals(listOf("no rule x.c"), lex("make: *** No rule to make target 'x.c'.  Stop."))
  }

  @Test
  fun `lexer skips directory changes it cannot follow`() {
    val cc = "compile gcc -c a.c"
    // A target that depends on runtime state cannot be resolved, so it is reported as untrackable,
    // while the compile after && still comes out.
    assertEquals(listOf("untrackable cd -", cc), lex("cd - && gcc -c a.c"))
    assertEquals(listOf("untrackable cd \$HOME", cc), lex("cd \$HOME && gcc -c a.c"))
    assertEquals(listOf("untrackable cd \"\$(HOME)\"", cc), lex("cd \"\$(HOME)\" && gcc -c a.c"))
    // pushd and popd are reported as untrackable even with a literal folder name.
    assertEquals(listOf("untrackable pushd sub", cc, "untrackable popd"), lex("pushd sub; gcc -c a.c; popd"))
    // An absolute cd is bracketed: leave is emitted after the rest of the chain even though the
    // script never changes back.
    assertEquals(listOf("enter /abs", cc, "leave /abs"), lex("cd /abs && gcc -c a.c"))
  }

  @Test
  fun `lexer recognises compiler commands`() {
    // A target-prefixed, version-suffixed compiler name still counts as a compiler.
    assertEquals(listOf("compile x86_64-linux-gnu-gcc-12 -c a.c"), lex("x86_64-linux-gnu-gcc-12 -c a.c"))
    assertEquals(listOf("compile mycc -std=c99 a.c"), lex("mycc -std=c99 a.c"))
    assertEquals(listOf("compile mycc -DA -Iinc -O2 a.c"), lex("mycc -DA -Iinc -O2 a.c"))
    // An unknown compiler name is accepted only with enough compiler-like flags: -std=c99 alone
    // suffices, and -D, -I and -O2 together do, but -D and -I alone do not.
    assertEquals(listOf("other"), lex("mycc -DA -Iinc a.c"))
    // A bare gcc with no arguments is not a compilation.
    assertEquals(listOf("other", "other"), lex("gcc; rm -f a.o"))
  }

  @Test
  fun `shell parser splits chains, subshells and substitutions`() {
    // Keeps only the text of each piece and drops its terminators.
    fun split(script: String) = MkPosixShellParser.parseShellScript(script).map { it.value }.toList()
    assertEquals(listOf("cd sub", "gcc -c a.c", "echo ok", "sort", "tee log"), split("cd sub && gcc -c a.c; echo ok | sort | tee log"))
    // Redirections, including 2>&1, are removed from the commands.
    assertEquals(listOf("gcc -c a.c", "cc -c b.c"), split("gcc -c a.c > log 2>&1 || cc -c b.c 2> err"))
    // A backtick substitution yields its inner command first; in the outer command it is replaced
    // by an empty quoted word.
    assertEquals(listOf("pkg-config --cflags x", "gcc '' -c a.c"), split("gcc `pkg-config --cflags x` -c a.c"))
    // The assignment prefix disappears from the outer command, and its $(...) body is listed as a
    // command of its own.
    assertEquals(listOf("echo -O2", "gcc -c a.c"), split("CFLAGS=\$(echo -O2) gcc -c a.c"))
    val sub = MkPosixShellParser.parseShellScript("(cd sub && gcc -c a.c)").toList()
    // The parentheses produce no pieces; they appear as the start terminator of the first piece
    // and the end terminator of the last.
    assertEquals(listOf(SUBSHELL_START to OTHER, OTHER to SUBSHELL_END), sub.map { it.startTerminator to it.endTerminator })
    assertEquals(listOf("cd sub", "gcc -c a.c"), sub.map { it.value })
  }

  @Test
  fun `libtool passes on the command of its mode and warns about what it does not know`() {
    // libtool's options are stripped, leaving only the compiler command.
    assertEquals(listOf("compile gcc -DX -c a.c -o a.lo"), lex("libtool --mode=compile --tag=CC gcc -DX -c a.c -o a.lo"))
    assertEquals(listOf("compile g++ -c b.cpp"), lex("/bin/bash ../libtool --tag=CXX --mode=compile g++ -c b.cpp"))
    // The abbreviated mode name comp is taken as compile, and doltcompile on the next line acts as
    // libtool in compile mode.
    assertEquals(listOf("compile gcc -c a.c"), lex("libtool comp gcc -c a.c"))
    assertEquals(listOf("compile gcc -c a.c"), lex("./doltcompile gcc -c a.c"))
    // Link mode, and an ASM tag even in compile mode, give no compilation.
    assertEquals(listOf("other"), lex("libtool --mode=link gcc -o libx.la a.lo"))
    assertEquals(listOf("other"), lex("libtool --tag=ASM --mode=compile gcc -c a.S"))
    // The expected warning is formatted from the key, its parameters and the whole text after
    // "libtool ", and it precedes the compile result.
    fun warned(key: String, vararg params: String, cmd: String) =
      assertEquals(listOf("warning " + MakefileBundle.message(key, *params, cmd), "compile gcc -c a.c"), lex("libtool $cmd"))
    warned("makefile.libtool.unknown.options", "--frob", cmd = "--frob --mode=compile gcc -c a.c")
    // Without --mode the command is still treated as a compilation, with a warning.
    warned("makefile.libtool.mode.not.set", cmd = "gcc -c a.c")
    warned("makefile.libtool.unknown.tag", "FOO", cmd = "--tag=FOO --mode=compile gcc -c a.c")
    warned("makefile.libtool.unknown.warning.category", "bogus", cmd = "-W bogus --mode=compile gcc -c a.c")
    // An unknown mode only warns; the command is still passed on as a compilation.
    assertEquals(listOf("warning " + MakefileBundle.message("makefile.libtool.unknown.mode", "explode", "--mode=explode gcc -c a.c"),
                        "compile gcc -c a.c"), lex("libtool --mode=explode gcc -c a.c"))
  }

  @Test
  fun `ccache and the automake VPATH idiom unwrap the compiler command`() {
    assertEquals(listOf("compile gcc -c a.c"), lex("ccache gcc -c a.c"))
    // A ccache-like wrapper and its own --verbose option are both dropped after libtool.
    assertEquals(listOf("compile gcc -c a.c"), lex("libtool --mode=compile ccache-swig --verbose gcc -c a.c"))
    // The %s placeholders are filled by replace, so each one gets the same file stem.
    val vpath = "gcc -c -o %s.o `test -f '%s.c' || echo '../src/'`%s.c"
    assertEquals(listOf("compile gcc -c -o foo.o foo.c"), lex(vpath.replace("%s", "foo")))
    assertEquals(listOf("compile gcc -c -o bar.o ../src/bar.c"), lex(vpath.replace("%s", "bar")))
  }

  @Test
  fun `the directory stack gives each command its directory`() {
    val project = ProjectManager.getInstance().defaultProject
    // The resolver state is rooted at /p, and its listener ignores every status event.
    val state = MakefileResolverState(
      ExternalSystemTaskId(ID, project), File("/p").toPath(), project, MakefileExecutionSettings.default(), MkProjectResolverPolicy(),
      object : ExternalSystemTaskNotificationListener { override fun onStatusChange(event: ExternalSystemTaskNotificationEvent) = Unit },
      env, emptyList(), EmptyProgressIndicator())
    // The backslash continuation must be joined by the parser, so that c.c becomes part of the cd
    // deeper chain.
    val output = """
      gcc -c a.c
      make[1]: Entering directory '/p/sub'
      gcc -c b.c
      cd deeper && gcc -c \
        c.c
      make[2]: Entering an unknown directory
      gcc -c d.c
      make[2]: Leaving an unknown directory
      make[1]: Leaving directory '/p/sub'
      gcc -c e.c
    """.trimIndent().lines()
    val messages = runBlocking {
      // Capacity 100 lets every send finish before parse starts reading; more lines than that
      // would suspend forever, because nothing consumes the channels yet.
      val (out, err, result) = Triple(Channel<String>(100), Channel<String>(100), Channel<MakefileAnalysisMessage>(100))
      output.forEach { out.send(it) }
      err.send("make: *** No rule to make target 'x.h'.  Stop.")
      // Closing both inputs is what lets parse reach the end of the output.
      out.close(); err.close()
      MkProjectModelParser(state, propertiesProvider = MkRegistryPropertiesProvider).parse(out, err, result)
      // The result channel is closed only after parse returns, so toList terminates.
      result.close()
      result.toList()
    }
    // Traced: a.c runs in the root /p; b.c runs after entering /p/sub; the relative cd deeper
    // gives /p/sub/deeper; the unknown directory leaves /p/sub unchanged for d.c; after leaving
    // /p/sub, e.c is back in /p.
    assertEquals(listOf("/p a.c", "/p/sub b.c", "/p/sub/deeper c.c", "/p/sub d.c", "/p e.c"),
                 messages.filterIsInstance<CompilationCommand>().map { "${it.directory} ${it.args.last()}" })
    // The stderr line becomes a NoRuleToMakeTarget message with the quotes and "Stop." removed.
    assertEquals(listOf("x.h"), messages.filterIsInstance<NoRuleToMakeTarget>().map { it.target })
  }

  @Test
  fun `the merger keeps what this load did not print`() {
    // Every command uses the same directory and compiler, so only the file and the arguments tell
    // them apart.
    fun command(file: String, vararg args: String) =
      CPPCommandObject(File("/p"), File("/p/$file"), File("/usr/bin/gcc"), OCCompilerKind.GCC, args.toList())
    val merger = MakefileCommandsMerger(listOf(command("a.c", "-DOLD"), command("b.c")))
    merger.onCommandParsed(command("a.c", "-DNEW"))
    merger.onCommandParsed(command("c.c"))
    // Only previous entries whose file was not printed again remain; a.c was printed again, so
    // only b.c is left.
    assertEquals(listOf(command("b.c")), merger.remainingCommands)
    // Freshly parsed commands come first in parse order, followed by the remaining ones; a.c
    // carries -DNEW in place of -DOLD.
    assertEquals(listOf(command("a.c", "-DNEW"), command("c.c"), command("b.c")), merger.newSnapshot)
  }
}
