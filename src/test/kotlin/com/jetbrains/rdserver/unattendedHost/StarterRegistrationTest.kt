/*
 * Checks that command names resolve through findStarter to this plugin's starter classes. It also
 * checks that the reverse lookup gives the name back and that an unregistered name gives null.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.commandNameFromExtension
import com.intellij.ide.findStarter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StarterRegistrationTest {
  @Test
  fun `the launcher finds the project's starters by their command names`() {
    assertTrue(findStarter("universal-host") is UnattendedHostUniversalStarter)
    val showDialog = findStarter("show-dialog")
    assertTrue(showDialog is ShowDialogStarter)
    // showDialog is not null here, because the is-check above passed.
    assertEquals("show-dialog", showDialog!!.commandNameFromExtension)
    assertNull(findStarter("no-such-command"))
  }
}
