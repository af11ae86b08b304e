/*
 * Looks up messages by key, with params, from messages.UnattendedHostBundle.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.DynamicBundle

object CodeWithMeUnattendedHostBundle : DynamicBundle("messages.UnattendedHostBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
