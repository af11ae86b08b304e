package com.jetbrains.rdserver.lux.services

import com.intellij.util.application

/**
 * Holds off the welcome frame while a host waits for its client.
 */
class LuxHostService {
  @Volatile
  var isWelcomeFrameShowingPostponed: Boolean = false
    private set

  /**
   * Nothing in this class sets the flag back to false.
   */
  fun postponeWelcomeFrameShowing() {
    isWelcomeFrameShowingPostponed = true
  }

  companion object {
    fun getInstance(): LuxHostService = application.getService(LuxHostService::class.java)
  }
}
