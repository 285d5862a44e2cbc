/*
 * Builds a make command line as two ordered lists: switches, which can have the executable at the
 * front, and targets, which build places after every switch. getInstance picks the concrete
 * builder from MakeType. Each with* call changes this instance and returns it, so anyone who holds
 * the builder sees every change, and copy is the way to branch off an independent one.
 */
package com.jetbrains.cidr.cpp.makefile.tool

import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.NonNls

sealed class MakeSwitchBuilder(val type: MakeType) {
    companion object {
        @JvmStatic
        fun getInstance(type: MakeType = MakeType.GNU): MakeSwitchBuilder {
            return when (type) {
                MakeType.GNU -> GNUMakeSwitchBuilder()
                else -> throw IllegalArgumentException()
            }
        }
    }

    protected val switches = mutableListOf<String>()
    protected val targets = mutableListOf<String>()

    @NonNls
    fun build() = switches + targets

    fun withExecutable(@NonNls executable: String): MakeSwitchBuilder {
        if (executable.isNotEmpty()) {
            // Putting the executable at index 0 keeps it first even when switches were added
            // earlier, and a second call puts its executable before the first one.
            switches.add(0, executable)
        }

        return this
    }

    /**
     * Inside apply the parameter hides the field of the same name, so forEach walks the arguments,
     * and withSwitch stores each one while skipping empty strings.
     */
    fun withSwitches(@NonNls vararg switches: String) = apply { switches.forEach { withSwitch(it) } }

    fun withSwitches(@NonNls switches: List<String>) = apply { withSwitches(*switches.toTypedArray()) }

    fun withSwitch(@NonNls switch: String): MakeSwitchBuilder {
        if (switch.isNotEmpty()) {
            switches.add(switch)
        }

        return this
    }

    @Throws(IllegalArgumentException::class)
    fun withTargets(@NonNls vararg targets: String): MakeSwitchBuilder {
        // A space in any target rejects the whole call before anything is added, and only the ' '
        // character is checked.
        require(targets.none { it.indexOf(' ') != -1 }) { "At least one target contains a space in it: ${targets.toList()}" }

        // "--" keeps make from reading targets that start with '-' as options
        if (targets.any { it.startsWith('-') }) {
            // The check runs once per call, so two calls that each have a dash-led target add two
            // "--" markers.
            this.targets.add("--")
        }

        targets
                .filter { it.isNotEmpty() }
                .forEach { this.targets.add(it) }

        return this
    }

    @Throws(IllegalArgumentException::class)
    fun withTargets(@NonNls targets: List<String>) = apply { withTargets(*targets.toTypedArray()) }

    @Throws(IllegalArgumentException::class)
    fun withTarget(@NonNls target: String) = withTargets(target)

    /**
     * The executable lives in switches, so it is copied too, and the targets are added directly
     * without passing through withTargets again.
     */
    fun copy() = getInstance(type).withSwitches(switches).also { it.targets.addAll(targets) }

    abstract fun withVersion(): MakeSwitchBuilder

    abstract fun withInputFile(@NonNls file: String): MakeSwitchBuilder

    abstract fun withInputDirectory(@NonNls directory: String): MakeSwitchBuilder

    abstract fun withIncludeDirectory(@NonNls directory: String): MakeSwitchBuilder

    abstract fun withJobs(jobs: Int): MakeSwitchBuilder

    abstract fun withJustPrint(): MakeSwitchBuilder

    abstract fun withPrintDataBase(): MakeSwitchBuilder

    abstract fun withQuestion(): MakeSwitchBuilder

    abstract fun withSilent(): MakeSwitchBuilder

    abstract fun withNoBuiltinRules(): MakeSwitchBuilder

    abstract fun withNoBuiltinVariables(): MakeSwitchBuilder

    abstract fun withAlwaysMake(): MakeSwitchBuilder

    enum class DebugLevel {
        ALL,            // --debug=all
        BASIC,          // --debug=basic
        VERBOSE,        // --debug=verbose
        IMPLICIT,       // --debug=implicit
        JOBS,           // --debug=jobs
        MAKEFILE,       // --debug=makefile
        NONE            // --debug=none
    }
    /**
     * The default of ALL lives here, and overrides inherit it.
     */
    abstract fun withDebugLevel(level: DebugLevel = DebugLevel.ALL): MakeSwitchBuilder

    abstract fun withKeepGoing(): MakeSwitchBuilder

    enum class SyncType {
        TARGET,         // --output-sync=target
        LINE,           // --output-sync=line
        RECURSE,        // --output-sync=recurse
        NONE,           // --output-sync=none
    }
    /**
     * Calling it without an argument gives TARGET.
     */
    abstract fun withOutputSync(type: SyncType = SyncType.TARGET): MakeSwitchBuilder

    abstract fun withPrintDirectory(): MakeSwitchBuilder
}
