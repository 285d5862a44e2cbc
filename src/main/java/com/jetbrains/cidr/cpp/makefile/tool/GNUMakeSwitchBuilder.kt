/*
 * Spells out each abstract switch of the builder as a GNU make long option. Each override hands
 * one string to withSwitch, which appends it to the shared switches list and returns the same
 * builder, so the calls can be chained. The debug and output-sync steps first turn their enum
 * value into the lowercase word that follows "=".
 */
package com.jetbrains.cidr.cpp.makefile.tool

internal class GNUMakeSwitchBuilder : MakeSwitchBuilder(MakeType.GNU) {
    override fun withVersion() = withSwitch("--version")

    /**
     * The path is placed after "=" without quoting, and it becomes one list element, so spaces in
     * it stay inside that single argument.
     */
    override fun withInputFile(file: String) = withSwitch("--makefile=$file")

    override fun withInputDirectory(directory: String) = withSwitch("--directory=$directory")

    override fun withIncludeDirectory(directory: String) = withSwitch("--include-dir=$directory")

    /**
     * The count is not checked, so withJobs(4) gives "--jobs=4", and zero or negative values pass
     * through as written.
     */
    override fun withJobs(jobs: Int) = withSwitch("--jobs=$jobs")

    override fun withJustPrint() = withSwitch("--just-print")

    override fun withPrintDataBase() = withSwitch("--print-data-base")

    override fun withQuestion() = withSwitch("--question")

    override fun withSilent() = withSwitch("--silent")

    override fun withNoBuiltinRules() = withSwitch("--no-builtin-rules")

    override fun withNoBuiltinVariables() = withSwitch("--no-builtin-variables")

    override fun withAlwaysMake() = withSwitch("--always-make")

    override fun withDebugLevel(level: DebugLevel): MakeSwitchBuilder {
        // This when is exhaustive, so adding a DebugLevel constant will not compile until that
        // constant is mapped here.
        val levelStr = when (level) {
            DebugLevel.ALL -> "all"
            DebugLevel.BASIC -> "basic"
            DebugLevel.VERBOSE -> "verbose"
            DebugLevel.IMPLICIT -> "implicit"
            DebugLevel.JOBS -> "jobs"
            DebugLevel.MAKEFILE -> "makefile"
            DebugLevel.NONE -> "none"
        }

        return withSwitch("--debug=$levelStr")
    }

    override fun withKeepGoing() = withSwitch("--keep-going")

    override fun withOutputSync(type: SyncType): MakeSwitchBuilder {
        // This is exhaustive like the debug mapping, so every new SyncType constant needs its word
        // added here.
        val typeStr = when (type) {
            SyncType.TARGET -> "target"
            SyncType.LINE -> "line"
            SyncType.RECURSE -> "recurse"
            SyncType.NONE -> "none"
        }

        return withSwitch("--output-sync=$typeStr")
    }

    override fun withPrintDirectory() = withSwitch("--print-directory")
}
