// Stand-in for the host platform's project: a folder and the data that code attaches to it.
package com.intellij.openapi.project

import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap

class Project(val basePath: String?) {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }
}
