// Stand-in for the host platform's message dialogs: prints what a dialog would show and takes its first option.
package com.intellij.openapi.ui

object Messages {
  @JvmStatic
  fun showErrorDialog(message: String, title: String) {
    System.err.println("$title: $message")
  }
}
