// Stand-in for the host platform's launcher: runs the starter registered under the command name in args[0].
package com.intellij.idea

import com.intellij.ide.findStarter
import com.intellij.openapi.application.ModernApplicationStarter
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
  val arguments = args.toList()
  val starter = arguments.firstOrNull()?.let { findStarter(it) } ?: IdeStarter()
  starter.premain(arguments)
  if (starter is ModernApplicationStarter) {
    runBlocking { starter.start(arguments) }
  }
  else {
    starter.main(arguments)
  }
}
