// Stand-in for the host platform's icons: blank placeholders of the usual size.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

private class BlankIcon(private val name: String) : Icon {
  /**
   * Paints nothing, unlike the platform's icons, which draw an image.
   */
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) = Unit

  override fun getIconWidth(): Int = 16

  override fun getIconHeight(): Int = 16

  override fun toString(): String = name
}

object AllIcons {
  object General {
    @JvmField
    val BalloonError: Icon = BlankIcon("BalloonError")

    @JvmField
    val BalloonInformation: Icon = BlankIcon("BalloonInformation")

    @JvmField
    val InspectionsOK: Icon = BlankIcon("InspectionsOK")
  }
}
