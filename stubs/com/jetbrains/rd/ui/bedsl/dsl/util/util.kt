// Stand-in for the host platform's UI model helpers: margins and the outcome of a validation rule.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.ValidationStates

object BeMarginsBuilder {
  fun margin(left: Int, top: Int, right: Int, bottom: Int): BeMargin = BeMargin(left, top, right, bottom)
}

class ValidationCheckResult(val message: String? = null, val states: ValidationStates)
