// Stand-in for the host platform's telemetry: runs the action and records no span.
package com.intellij.platform.diagnostic.telemetry.impl

inline fun <T> span(name: String, action: () -> T): T = action()
