// Stand-in for the host platform's icon loading: icons are blank placeholders, so there is nothing to activate.
package com.intellij.ui

object IconManager {
  @JvmStatic
  fun activate(impl: Any?) = Unit
}
