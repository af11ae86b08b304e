package com.jetbrains.rdserver.unattendedHost

import com.intellij.ui.ExperimentalUI
import com.intellij.ui.NewUiValue

class ThemeListActivity {
  /**
   * Stores the new-UI value that the starter overrode for this session, so that it lasts.
   */
  fun startDeferred() {
    ExperimentalUI.isNewUiStored = NewUiValue.isEnabled()
  }
}
