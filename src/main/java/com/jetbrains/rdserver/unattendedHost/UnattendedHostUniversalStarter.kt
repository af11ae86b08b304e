/*
 * Starts an unattended remote-development host by running shared setup and then handing the
 * remaining command line to another application starter. Both startup phases drop the command name
 * and strip remote-dev arguments. The first remaining argument picks the delegate starter.
 * External command lines are cleaned the same way and forwarded to CommandLineProcessor.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.DefaultPorts
import com.jetbrains.rdserver.ports.PortSpec
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
  open val defaultPort: PortSpec = DefaultPorts.UNATTENDED_HOST

  final override var isHeadless: Boolean = false
    private set

  /**
   * Drops the command name and strips the remote development arguments.
   */
  private fun getCleanedArguments(args: List<String>): List<String> = UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()

  /**
   * Example: cleaned ["foo", "x"] looks up a starter for "foo"; an empty list or a null lookup
   * falls back to IdeStarter, and the delegate still receives "foo" as its first argument.
   */
  private fun getDelegateStarter(args: List<String>): ApplicationStarter =
    args.firstOrNull()?.let { findStarter(it) } ?: IdeStarter()

  override fun premain(args: List<String>)
  {
    UnattendedStarterUtil.premain()
    val cleanedArguments = getCleanedArguments(args)
    val delegateStarter = getDelegateStarter(cleanedArguments)
    delegateStarter.premain(cleanedArguments)
  }

  /**
   * Subclass hook run after host setup and before the delegate is resolved; by default it does
   * nothing.
   */
  open suspend fun beforeDelegatingInStart(args: List<String>) = Unit

  override suspend fun start(args: List<String>)
  {
    // Setup receives the arguments without the command name but with remote-dev arguments still
    // present.
    UnattendedStarterUtil.start(defaultPort, args.drop(1))

    val cleanedArguments = getCleanedArguments(args)
    beforeDelegatingInStart(cleanedArguments)

    val delegateStarter = getDelegateStarter(cleanedArguments)
    if (delegateStarter is ModernApplicationStarter) {
      delegateStarter.start(cleanedArguments)
    }
    else {
      // NOT_IN_EDT keeps the caller's context, ANY_MODALITY runs main on the EDT under any
      // modality, and every other value uses the plain EDT.
      val dispatcher = when (delegateStarter.requiredModality) {
        ApplicationStarter.NOT_IN_EDT -> EmptyCoroutineContext
        ApplicationStarter.ANY_MODALITY -> Dispatchers.EDT + ModalityState.any().asContextElement()
        else -> Dispatchers.EDT
      }
      withContext(dispatcher) {
        delegateStarter.main(cleanedArguments)
      }
    }
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult
  {
    val args = getCleanedArguments(args)
    // Suspends until the processor's future completes.
    return CommandLineProcessor.processExternalCommandLine(args, currentDirectory).future.await()
  }
}
