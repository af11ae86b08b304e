/*
 * Maps a dialog name from an external command line to an IDE action: opening the full settings
 * dialog, opening the plugin manager configurable, invoking an action by id, or showing an error
 * and returning a failing result. Every name, action id and message key is taken from a string
 * table. loadStrings builds that table once when the file loads. dec then decodes one entry on
 * first use and stores it in a cache, so later lookups of the same slot return the stored string.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

/**
 * Every dec call receives the low 32 bits of this value as its key.
 */
private const val KEY: Long = 45600748303479L

private val strings = loadStrings()

/**
 * One slot per table entry; dec fills a slot the first time that entry is decoded.
 */
private val cache = arrayOfNulls<String?>(15)

/**
 * Compares the request with decoded names in order. Three branches invoke an action with a decoded
 * id and report OK without waiting on any result. A null or unmatched request falls through to
 * reportError.
 */
internal suspend fun ShowDialogStarter.runExternalCommandLine(requestedDialog: String?): CliResult {
  return when (requestedDialog) {
    dec(-1080541080 - -(-24915).toChar().code, -1080541080 - -(-18968).toChar().code, KEY.toInt()) -> showSettingsDialog()

    dec(-1080541080 - -(-24913).toChar().code, -1080541080 - -(-24219).toChar().code, KEY.toInt()) -> {
      val actionId = dec(-1080541080 - -(-24918).toChar().code, -1080541080 - -(-17332).toChar().code, KEY.toInt())
      invokeAction(actionId)
      CliResult.OK
    }

    dec(-1080541080 - -(-24914).toChar().code, 1080541080 - 17174, KEY.toInt()) -> {
      val actionId = dec(-1080541080 - -(-24907).toChar().code, -1080541080 - -19005, KEY.toInt())
      invokeAction(actionId)
      CliResult.OK
    }

    dec(-1080541080 - -(-24916).toChar().code, 1080541080 - 19919, KEY.toInt()) -> editPluginConfigurable()

    dec(-1080541080 - -(-24919).toChar().code, 1080541080 - 17940, KEY.toInt()) -> {
      val actionId = dec(-1080541080 - -(-24908).toChar().code, 1080541080 - (-30458).toChar().code, KEY.toInt())
      invokeAction(actionId)
      CliResult.OK
    }

    else -> reportError(requestedDialog)
  }
}

/**
 * Uses the default project from the ProjectManager service, fetched by a suspending lookup, and
 * passes every configurable group that getConfigurableGroups returns for it.
 */
private suspend fun showSettingsDialog(): CliResult {
  val manager = application.serviceAsync<ProjectManager>()
  val project = manager.defaultProject

  ShowSettingsUtil.getInstance().showSettingsDialog(
    project,
    *ShowSettingsUtilImpl.getConfigurableGroups(project, true)
  )
  return CliResult.OK
}

private suspend fun editPluginConfigurable(): CliResult {
  val manager = application.serviceAsync<ProjectManager>()
  val project = manager.defaultProject

  val configurable = PluginManagerConfigurable()
  // The finally block releases the configurable's UI resources even if editConfigurable throws.
  try {
    ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
  }
  finally {
    configurable.disposeUIResources()
  }
  return CliResult.OK
}

/**
 * Fills a bundle message with the requested name, or a decoded placeholder when it is null. It
 * shows the message in an error dialog and returns exit code 1 with the same text.
 */
private fun reportError(requestedDialog: String?): CliResult {
  val message = CodeWithMeUnattendedHostBundle.message(
    dec(-1080541080 - -(-24905).toChar().code, 1080541080 - 25314, KEY.toInt()),
    requestedDialog ?: dec(-1080541080 - -(-24906).toChar().code, -1080541080 - -29124, KEY.toInt())
  )
  Messages.showErrorDialog(
    message,
    CommonBundle.message(dec(-1080541080 - -(-24911).toChar().code, 1080541080 - (-25217).toChar().code, KEY.toInt()))
  )
  return CliResult(1, message)
}

// Reads two packed blobs of masked chunks; each chunk after the first is prefixed by its length.
private fun loadStrings(): Array<String?> {
  val table = arrayOfNulls<String>(15)
  var count = 0
  var data = ""
  var length = data.length
  var chunkLength = 8
  var mask = 8
  var secondBlob = false
  var pos = -1
  while (true) {
    // pos sits on a length prefix, or at -1 before the first chunk, so this step moves onto the
    // chunk itself. For example, an 8-char first chunk spans 0..7, index 8 holds the next length,
    // and the next chunk starts at 9.
    pos++
    table[count++] = unmask(data.substring(pos, pos + chunkLength), mask)
    pos += chunkLength
    if (pos < length) {
      chunkLength = data[pos].code
      continue
    }
    // After the first blob, the loop switches to the second with chunk length 2 and mask 46. It
    // stops once the second blob is used up.
    if (secondBlob) break
    data = ""
    length = data.length
    chunkLength = 2
    mask = 46
    secondBlob = true
    pos = -1
  }
  return table
}

/**
 * XORs each char with mask xor a salt that cycles with period 7, so position 8 uses salt 78. The
 * do-while touches cs[0] before checking the size, so the chunk must be non-empty.
 */
private fun unmask(chunk: String, mask: Int): String {
  val cs = chunk.toCharArray()
  var pos = 0
  do {
    val salt = when (pos % 7) {
      0 -> 38
      1 -> 78
      2 -> 4
      3 -> 40
      4 -> 68
      5 -> 57
      else -> 95
    }
    cs[pos] = (cs[pos].code xor (mask xor salt)).toChar()
    pos++
  } while (pos < cs.size)
  return String(cs).intern()
}

/**
 * Has 256 entries, indexed in dec by the low byte of an entry's first encoded char.
 */
private val SUBSTITUTION = intArrayOf(
  62, 208, 155, 150, 31, 217, 18, 12, 61, 124, 135, 47, 207, 99, 243, 254,
  127, 183, 179, 7, 212, 178, 194, 196, 169, 204, 151, 43, 39, 49, 71, 136,
  128, 41, 93, 126, 20, 218, 252, 167, 119, 174, 122, 109, 246, 29, 162, 80,
  32, 114, 129, 25, 107, 56, 213, 184, 65, 148, 83, 86, 33, 53, 57, 229,
  35, 142, 112, 28, 74, 120, 96, 6, 164, 79, 42, 230, 3, 177, 23, 87,
  115, 186, 51, 192, 248, 132, 24, 149, 9, 101, 60, 202, 234, 249, 82, 222,
  253, 215, 70, 113, 81, 240, 95, 10, 165, 214, 146, 133, 226, 200, 44, 159,
  34, 105, 48, 250, 130, 52, 255, 157, 118, 247, 2, 228, 138, 66, 176, 141,
  108, 76, 238, 77, 201, 206, 73, 180, 69, 145, 140, 241, 175, 144, 116, 170,
  16, 154, 219, 216, 181, 22, 38, 198, 21, 182, 153, 131, 244, 17, 245, 225,
  84, 63, 199, 187, 232, 37, 171, 0, 98, 50, 158, 233, 168, 59, 203, 5,
  197, 26, 68, 19, 15, 223, 94, 185, 220, 103, 45, 110, 4, 239, 64, 210,
  163, 189, 205, 224, 227, 251, 90, 75, 11, 85, 242, 156, 193, 55, 102, 125,
  190, 173, 221, 236, 139, 78, 67, 231, 188, 8, 1, 97, 30, 209, 54, 211,
  27, 137, 13, 100, 88, 72, 161, 106, 36, 58, 117, 40, 92, 111, 191, 172,
  152, 195, 143, 91, 147, 166, 104, 160, 123, 235, 134, 89, 46, 237, 121, 14
)

// Decodes the table entry selected by the arguments once and caches it.
private fun dec(index: Int, seed: Int, key: Int): String {
  // The slot must fall in 0..14, or the cache and table lookups throw.
  val slot = (index xor key xor 0xffffab62.toInt()) and 0xffff
  cache[slot]?.let { return it }
  val cs = strings[slot]!!.toCharArray()
  // The shift is read from the first char before that char is decoded.
  val shift = SUBSTITUTION[cs[0].code and 0xff]
  val mixed = seed xor key
  var even = (mixed and 0xff) - shift
  // Wraps the result into 0..255; for example, a low byte of 10 with shift 30 gives -20, which
  // becomes 236.
  if (even < 0) even += 256
  var odd = ((mixed and 0xffff) ushr 8) - shift
  if (odd < 0) odd += 256
  for (pos in cs.indices) {
    if (pos % 2 == 0) {
      cs[pos] = (cs[pos].code xor even).toChar()
      // Each state byte rotates right by 3 within 8 bits and then mixes in the char just decoded.
      // For example, 1 becomes 32 before the XOR.
      even = ((even ushr 3 or (even shl 5)) xor cs[pos].code) and 0xff
    }
    else {
      cs[pos] = (cs[pos].code xor odd).toChar()
      odd = ((odd ushr 3 or (odd shl 5)) xor cs[pos].code) and 0xff
    }
  }
  val value = String(cs).intern()
  cache[slot] = value
  return value
}
