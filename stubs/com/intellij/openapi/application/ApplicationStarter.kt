// Stand-in for the host platform's application starters: what a command registered by a plug-in implements.
package com.intellij.openapi.application

import com.intellij.ide.CliResult

interface ApplicationStarter {
  val isHeadless: Boolean get() = false

  val requiredModality: Int get() = NOT_IN_EDT

  fun premain(args: List<String>) {}

  fun main(args: List<String>) {}

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    throw UnsupportedOperationException("${javaClass.name} takes no external command line")

  companion object {
    const val NOT_IN_EDT: Int = 0
    const val ANY_MODALITY: Int = 1
  }
}

abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)

  final override fun main(args: List<String>): Unit = throw UnsupportedOperationException("use start(args)")
}
