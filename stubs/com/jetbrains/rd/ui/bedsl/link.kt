// Stand-in for the host platform's link builders: a link opens a URL or runs an action when clicked.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

fun link(text: String, lifetime: Lifetime, url: String): BeLink = BeLink(text, url, null)

fun link(text: String, lifetime: Lifetime, action: () -> Unit): BeLink = BeLink(text, null, action)
