// Stand-in for the host platform's settings: prints the settings dialog or page that would be shown.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import com.intellij.util.application

interface Configurable {
  val displayName: String

  fun disposeUIResources() {}
}

class ConfigurableGroup(val displayName: String)

open class ShowSettingsUtil {
  fun showSettingsDialog(project: Project, vararg groups: ConfigurableGroup) {
    println("Settings: ${groups.joinToString { it.displayName }}")
  }

  fun editConfigurable(project: Project, configurable: Configurable): Boolean {
    println("Settings: ${configurable.displayName}")
    // Always true here; the platform's version gives false when the dialog is cancelled.
    return true
  }

  companion object {
    @JvmStatic
    fun getInstance(): ShowSettingsUtil = application.getService(ShowSettingsUtil::class.java)
  }
}
