// Stand-in for the host platform's application accessor.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()
