// Stand-in for the host's reflective calls: the table of methods behind resolveMethod is hidden and not written here.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object ReflectiveCalls {
  @JvmStatic
  fun packArguments(vararg arguments: Any?): Array<Any?> = arrayOf(*arguments)

  @JvmStatic
  fun resolveMethod(id: Long, key: Long): Method = throw UnsupportedOperationException("The method table is hidden: $id")
}
