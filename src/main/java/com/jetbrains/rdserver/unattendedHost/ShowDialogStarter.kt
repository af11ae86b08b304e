/*
 * Runs, for either a fresh start or a command line passed on from another launch, the command
 * named by the argument at index 1, which is null when fewer than two arguments are given.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application

/**
 * Shows the settings or plugin dialog, or runs the action, that the second argument names.
 */
internal class ShowDialogStarter : ModernApplicationStarter() {
  /**
   * Lets a running instance take this command from another launch, through
   * processExternalCommandLine.
   */
  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    runExternalCommandLine(args.getOrNull(1))

  override suspend fun start(args: List<String>) {
    runExternalCommandLine(args.getOrNull(1))
  }

  fun invokeAction(actionId: String) {
    // Runs the action on the event thread and blocks the caller until it has finished.
    application.invokeAndWait { ActionManager.getInstance().tryToExecute(actionId) }
  }
}
