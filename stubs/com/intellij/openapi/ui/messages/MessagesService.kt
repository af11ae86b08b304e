// Stand-in for the host platform's message dialogs: prints what a dialog would show and takes its first option.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import javax.swing.Icon

class MessagesService {
  fun showMessageDialog(
    project: Project?,
    message: String,
    title: String,
    options: Array<String>,
    icon: Icon?,
    doNotAskOption: Any?,
  ): Int {
    println("$title: $message ${options.joinToString(prefix = "[", postfix = "]")}")
    return 0
  }

  companion object {
    @JvmStatic
    fun getInstance(): MessagesService = com.intellij.util.application.getService(MessagesService::class.java)
  }
}
