/*
 * A constructor-stage status that keeps the analysis status it was built from.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

class ConstructorAnalysisStatus(message: String, val original: AnalysisStatus) : ConstructorStatus(message)
