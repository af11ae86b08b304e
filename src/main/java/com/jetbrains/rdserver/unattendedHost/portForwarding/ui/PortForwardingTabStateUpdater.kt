/*
 * Mirrors per-client port listener callbacks into the lists of UI rows held by
 * PortForwardingTabState. Each callback first drops ports that ForwardedPortUtil flags as non-user
 * TCP ports. It then finds the matching row through findForwardedPortUiDataForPort and changes one
 * of that row's properties, or does nothing when no row matches. Only portAdded creates rows: it
 * builds them with ForwardPortUiDataFactory, bound to the lifetime given to the updater. Log
 * messages come from a string table decoded and cached in the companion object.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData

import javax.swing.Icon

/**
 * Listens to [PerClientPortListener] changes in order to update [PortForwardingTabState] accordingly
 */
internal class PortForwardingTabStateUpdater(
  private val lifetime: Lifetime,
  private val state: PortForwardingTabState,
) : PerClientPortListener {

  /**
   * Additions are ignored while state.isSaving is set. A port whose target number already matches
   * a row in its list is also ignored, so repeated callbacks for one port add only one row.
   */
  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    if (state.isSaving) return
    val existing = findForwardedPortUiDataForPort(port)
    if (existing != null) return

    val data = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)

    state.addForwardedPort(data)
  }

  /**
   * With no matching row the removal only logs, so removing an unknown port leaves the state
   * unchanged.
   */
  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    val data = findForwardedPortUiDataForPort(port)
    if (data == null) {
      LOG.info(decryptString(796456470, 796454494, 101338956897558L.toInt()))

      return
    }

    state.removeForwardedPort(data)
  }

  override fun nameChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldName: String?,
    newName: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    // A null name becomes an empty string, so the row's name property never receives null.
    val dataProperty = findForwardedPortUiDataForPort(port)?.nameProperty ?: return

    dataProperty.set(newName ?: "")
  }

  override fun descriptionChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldDescription: String?,
    newDescription: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    val dataProperty = findForwardedPortUiDataForPort(port)?.descriptionProperty ?: return

    // A null description is stored as an empty string, as for the name.
    dataProperty.set(newDescription ?: "")
  }

  override fun iconChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldIcon: Icon?,
    newIcon: Icon?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    // A null new icon is ignored, which keeps the previous icon. A row whose status has no icon
    // property is skipped as well.
    if (newIcon == null) return
    val iconProperty = findForwardedPortUiDataForPort(port)?.statusProperty?.icon ?: return

    iconProperty.set(newIcon)
  }

  override fun tooltipChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldTooltip: String?,
    newTooltip: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    val tooltipProperty = findForwardedPortUiDataForPort(port)?.tooltipProperty ?: return

    // Unlike the name and description, the tooltip is stored as given, so a null value clears it.
    tooltipProperty.set(newTooltip)
  }

  override fun becameReadOnly(
    session: ClientAppSession,
    port: ForwardedPort,
    reason: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    val data = findForwardedPortUiDataForPort(port)

    if (data == null) {
      LOG.info(decryptString(465387950, 465402742, 84241023150767L.toInt()))

      return
    }

    // The read-only flag is set before the tooltip is replaced. A null reason leaves the row
    // read-only with an empty tooltip.
    data.isReadOnlyProperty.set(true)

    // set tooltip to explain in the UI the reason why the port is read only
    data.tooltipProperty.set(reason)
  }

  override fun exposedUrlChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    newUrl: String,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    val dataProperty = findForwardedPortUiDataForPort(port)?.localPortValueProperty ?: return

    // The exposed URL is written into the row's local-port value property, so that column shows
    // the URL instead of a number.
    dataProperty.set(newUrl)
  }

  override fun stateChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    newState: ServerSocketPortState,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    val data = findForwardedPortUiDataForPort(port) ?: return

    // The row derives its state-dependent fields from the new socket state itself.
    data.updateStateDependentData(newState)
  }

  /**
   * Picks the list by the port's configuration: per-client reversed ports first, then exposed
   * ports, then direct forwards. A row matches either by its forwarded port's target number or by
   * its remote-port text parsed as an Int. For target 8080, a row with text "8080" matches, while
   * a row with text "abc" is skipped through return@find false.
   */
  private fun findForwardedPortUiDataForPort(forwardedPort: ForwardedPort): ForwardedPortUiData? {
    val portForwardItem = if (isPerClientReversedForwardedPort(forwardedPort.configuration)) {
      state.reverseForwardPorts
    }
    else {
      if (isExposedPort(forwardedPort.configuration)) {
        state.exposedPorts
      }
      else {
        state.directForwardPorts
      }
    }.find {
      it.forwardedPortProperty.value?.targetPortNumber == forwardedPort.targetPortNumber
      || (it.remotePortValueProperty.value.toIntOrNull() ?: return@find false) == forwardedPort.targetPortNumber
    }

    // Every lookup is logged with the row's name and forwarded port, both null when nothing
    // matched.
    LOG.info(decryptString(-1747632451, 1747627370, 88349224916401L.toInt()) + portForwardItem?.name +
             decryptString(-1747632452, -1747646170, 88349224916401L.toInt()) + portForwardItem?.forwardedPortProperty?.value)

    return portForwardItem
  }

  companion object {
    /**
     * 256 entries, so any index masked with 0xff falls in range. decryptString uses it to pick a
     * shift from the first character of an entry.
     */
    private val KEY_TABLE = intArrayOf(
      131, 29, 177, 109, 166, 98, 174, 66, 236, 104,
      11, 21, 71, 178, 244, 157, 7, 250, 227, 182,
      17, 136, 26, 140, 31, 16, 240, 215, 199, 120,
      112, 150, 207, 47, 239, 225, 139, 88, 232, 214,
      147, 138, 170, 123, 247, 165, 243, 97, 201, 130,
      121, 92, 176, 222, 94, 28, 6, 80, 67, 57,
      159, 238, 146, 111, 124, 4, 184, 128, 200, 135,
      54, 107, 193, 152, 78, 204, 9, 197, 151, 251,
      83, 63, 252, 49, 230, 110, 59, 249, 45, 210,
      171, 118, 46, 209, 187, 40, 175, 90, 93, 96,
      114, 37, 234, 35, 155, 30, 195, 181, 85, 101,
      119, 216, 76, 106, 24, 145, 43, 133, 50, 10,
      127, 125, 224, 91, 221, 36, 185, 12, 84, 223,
      87, 0, 202, 2, 167, 108, 235, 213, 122, 105,
      186, 137, 211, 55, 205, 189, 233, 253, 39, 1,
      142, 161, 5, 89, 206, 196, 141, 208, 65, 79,
      13, 163, 15, 203, 81, 129, 68, 61, 198, 153,
      254, 191, 38, 100, 103, 219, 115, 179, 113, 33,
      42, 248, 190, 86, 20, 192, 164, 169, 41, 99,
      62, 217, 60, 27, 117, 52, 126, 53, 44, 73,
      8, 226, 18, 77, 231, 162, 14, 70, 180, 143,
      242, 228, 32, 116, 25, 56, 69, 194, 168, 19,
      64, 158, 183, 23, 34, 74, 212, 82, 237, 134,
      245, 149, 156, 148, 3, 188, 220, 172, 144, 75,
      58, 173, 218, 246, 95, 255, 160, 72, 22, 241,
      154, 132, 48, 229, 102, 51,
    )

    /**
     * Filled once by the init block below, with 13 slots.
     */
    private val encryptedStrings: Array<String?>

    // The string table is stored in length-prefixed chunks, each character masked with a position-dependent key
    init {
      val strings = arrayOfNulls<String>(13)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var offset = -1
      var key = 99
      var lastChunk = false
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        for (j in chars.indices) {
          val mask = when (j % 7) {
            0 -> 108
            1 -> 62
            2 -> 10
            3 -> 78
            4 -> 35
            5 -> 88
            else -> 105
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // The character right after a chunk gives the next chunk's length. When the data runs out,
        // a second pass starts with key 102 and length 13, and the loop stops after that pass.
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        if (lastChunk) break
        lastChunk = true
        data = ""
        dataLength = data.length
        chunkLength = 13
        offset = -1
        key = 102
      }
      encryptedStrings = strings
    }

    /**
     * Caches decoded entries per slot, so each slot is decoded at most once and later calls return
     * the interned string.
     */
    private val decryptedStrings = arrayOfNulls<String>(13)

    private val LOG = logger<Companion>()

    // Decodes and caches an entry of the string table
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The slot is the low 16 bits of index xor seed xor a fixed mask. Callers must pass values
      // that give a slot of 0 to 12, or the array access throws.
      val slot = (index xor seed xor 0xffffeb06.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = key xor seed
        // Separate running keys handle even and odd positions. They start from the low and second
        // bytes of key xor seed, minus the shift, and are wrapped into 0..255. For example, a low
        // byte of 10 with a shift of 30 gives -20, and adding 256 gives 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Each decoded character feeds back into its key: the key is rotated right by 3 within
            // 8 bits, then xored with that character.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
