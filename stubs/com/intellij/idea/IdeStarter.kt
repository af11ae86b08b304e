// Stand-in for the host platform's default starter: starts the application, then opens what the arguments name.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CommandLineProcessor
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

open class IdeStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    coroutineScope {
      // Passes a listener that does nothing, where the platform's IdeStarter publishes lifecycle
      // events on the message bus.
      openProjectIfNeeded(args, application, this, object : AppLifecycleListener {})
    }
  }

  protected open suspend fun openProjectIfNeeded(
    args: List<String>,
    app: Application,
    cs: CoroutineScope,
    publisher: AppLifecycleListener,
  ) {
    publisher.appFrameCreated(args)
    CommandLineProcessor.processExternalCommandLine(args, null).future.await().message?.let(System.err::println)
  }
}
