// Stand-in for the host platform's new-UI setting: the stored value and this session's override of it.
package com.intellij.ui

object NewUiValue {
  private var sessionOverride: Boolean? = null

  fun isEnabled(): Boolean = sessionOverride ?: ExperimentalUI.isNewUiStored

  fun overrideNewUiForOneRemDevSession(value: Boolean) {
    sessionOverride = value
  }
}

object ExperimentalUI {
  /** The stored setting that later sessions start with. */
  @Volatile
  var isNewUiStored: Boolean = true

  @JvmStatic
  fun isNewUI(): Boolean = NewUiValue.isEnabled()
}
