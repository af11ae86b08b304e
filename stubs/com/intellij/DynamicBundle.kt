// Stand-in for the host platform's message bundles: a properties file on the class path; a missing key reads as itself.
package com.intellij

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

open class DynamicBundle(private val path: String) {
  private val bundle: ResourceBundle? by lazy {
    try {
      ResourceBundle.getBundle(path)
    }
    catch (e: MissingResourceException) {
      null
    }
  }

  fun getMessage(key: String, vararg params: Any?): String =
    bundle?.takeIf { it.containsKey(key) }?.let { MessageFormat.format(it.getString(key), *params) } ?: key
}

object CommonBundle : DynamicBundle("messages.CommonBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
