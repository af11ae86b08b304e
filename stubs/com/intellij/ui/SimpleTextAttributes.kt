// Stand-in for the host platform's text attributes: a font style and a color.
package com.intellij.ui

import java.awt.Color

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    @JvmField
    val GRAY_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(0, Color.GRAY)
  }
}
