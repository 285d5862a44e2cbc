// Stand-in of CLion for running the Makefile plug-in outside it: a run configuration as the run manager keeps it.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration

class RunnerAndConfigurationSettings(val configuration: RunConfiguration)
