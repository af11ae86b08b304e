// Stand-in for the host platform's settings groups: no plug-in registers settings here, so there are none.
package com.intellij.ide.actions

import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  @JvmStatic
  fun getConfigurableGroups(project: Project, withIdeSettings: Boolean): Array<ConfigurableGroup> = emptyArray()
}
