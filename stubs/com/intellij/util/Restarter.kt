// Stand-in for the host platform's restarter: keeps the arguments a restart would pass; it never restarts.
package com.intellij.util

object Restarter {
  private var mainAppArgs: List<String> = emptyList()

  fun setMainAppArgs(args: List<String>) {
    mainAppArgs = args
  }
}
