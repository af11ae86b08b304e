// Stand-in for the host platform's action manager: no actions are registered here, so it prints the one asked for.
package com.intellij.openapi.actionSystem

import com.intellij.util.application

class ActionManager {
  fun tryToExecute(actionId: String) {
    println("Action: $actionId")
  }

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = application.getService(ActionManager::class.java)
  }
}
