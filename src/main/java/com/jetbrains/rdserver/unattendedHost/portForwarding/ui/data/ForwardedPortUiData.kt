/*
 * Builds and keeps up to date one row of the port forwarding table for a single forwarded port,
 * using reactive properties that the table controls read from and write back to. A subclass
 * supplies the port-specific values and decides which controls go in the target and counterpart
 * columns. The base class resets the row's properties from the bound ForwardedPort and turns
 * socket states into a status. Each status change rebuilds the local-port cell as an editable text
 * box, a link or an error label. Validators check entered ports against the configured range and
 * against ports that the controller session's forwarding manager already holds.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.unattendedHost.getControllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty
import org.jetbrains.annotations.Nls
import javax.swing.Icon

/**
 * Holds the row state as rd properties owned by the given lifetime; every subscription made here
 * ends when that lifetime ends, or sooner when a nested sequential lifetime is replaced.
 */
internal abstract class ForwardedPortUiData(val lifetime: Lifetime, forwardedPort: ForwardedPort? = null) {

  /**
   * [ForwardedPort] can be null if we are inside of the status, which don't require [ForwardedPort] object, like ,for example, [PortForwardingStatus.Pending]
   * If null passed, the other logic can be omitted.
   */
  val forwardedPortProperty = Property(forwardedPort)

  /**
   * Carries both the current status and the icon shown in the status column; updatePortStatus
   * writes the icon after each status change.
   */
  val statusProperty = PortForwardingStatusProperty()

  /**
   * Text of the remote port cell; createRemotePortTextBox binds it to an editable, validated text
   * box and updatePortStatus reads it to build the direct local URL.
   */
  internal val remotePortValueProperty: Property<String> = Property("")

  /**
   * Text of the local port cell; shown in an editable text box while pending and used as the link
   * caption once forwarded or exposed.
   */
  @Nls
  internal val localPortValueProperty: Property<String> = Property("")

  /**
   * Two-way bound to the name text box; updateNameProperty copies its edits into the bound port's
   * presentation.
   */
  val nameProperty: IProperty<String> = Property("")

  /**
   * Once this turns true, createLocalPortWithUrl disables the row's editable controls and shows
   * the read-only tooltip.
   */
  val isReadOnlyProperty: IProperty<Boolean> = Property(false)

  val descriptionProperty: IProperty<String> = Property("")

  /**
   * Flows into the status icon's tooltip in asLineInTable, so setting it changes the hover text of
   * that icon.
   */
  val tooltipProperty: Property<String?> = Property("")

  /**
   * Written by the validation listeners of both the remote and the local port text boxes, so it
   * reflects whichever of them reported last.
   */
  private val myHasError: IOptProperty<Boolean> = OptProperty(false)
  val hasError: IOptPropertyView<Boolean> get() = myHasError

  /**
   * Each reset takes the next lifetime from here, which ends the previous one and drops the name
   * and description subscriptions tied to the port bound before.
   */
  private val resetLifetimes = SequentialLifetimes(lifetime)

  /**
   * adviseWithPrev delivers an empty previous value on the first notification, so the
   * constructor's port does not trigger a reset; only a later replacement of the port does.
   */
  init {
    forwardedPortProperty.adviseWithPrev(lifetime) { prev, _ ->
      if (prev.asNullable != null) reset()
    }
  }

  /**
   * Port the user entered and wants to forward.
   */
  abstract val targetPortValueProperty: IProperty<String>

  /**
   * Port automatically assigned by the other side.
   */
  abstract val counterpartPortValueProperty: IProperty<String>

  /**
   * Title text to display in the port forwarding status table.
   */
  abstract val targetPortPrefix: String

  /**
   * Title text to display in the port forwarding status table.
   */
  abstract val counterpartPortPrefix: String

  /**
   * Must be supplied by each subclass; the base class neither reads nor writes it.
   */
  abstract val name: String

  abstract val isReadOnly: Boolean

  /**
   * Receives the local-port grid and remote-port text box built in asLineInTable; the subclass
   * chooses which of them, or a wrapper, fills the target port column.
   */
  abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  /**
   * Same inputs as getTargetPortControl, for the counterpart port column; both calls share the
   * same control instances.
   */
  abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  /**
   * Must be supplied by each subclass; the base class neither calls nor reads it, and it may
   * return null.
   */
  abstract fun getPortToForwardOrNull(): Int?

  abstract fun getPreferedServerSocketPortNumberOrNull(): Int?

  /**
   * Override in specific implementations to reset and fill all Properties in [ForwardedPortUiData]
   */
  abstract fun onReset(forwardedPort: ForwardedPort)

  /**
   * Does nothing while no port is bound. Otherwise it refreshes the target port, name and
   * description, and then calls onReset last, so subclasses see the base properties already
   * filled.
   */
  fun reset() {
    val forwardedPort = forwardedPortProperty.value ?: return
    // Taking the next lifetime before subscribing ensures the handlers from the previous reset
    // stop writing into a port that is no longer bound.
    val resetLifetime = resetLifetimes.next()
    updateTargetPortValueProperty(forwardedPort)
    updateNameProperty(resetLifetime, forwardedPort)
    updateDescriptionProperty(resetLifetime, forwardedPort)

    onReset(forwardedPort)
  }

  /**
   * Creates a fresh set of controls bound to the row properties under the given lifetime. It
   * returns them in the iteration order of the requested columns and returns an empty list when no
   * column set is given.
   */
  fun asLineInTable(lifetime: Lifetime, computedVisibleColumns: Set<PortForwardingBackendControlCenterColumns>?): List<BeControl> {
    val icon = icon(lifetime, statusProperty.icon)
    tooltipProperty.flowInto(lifetime, icon.tooltip)
    val name = textBox(nameProperty, lifetime)
    // The target prefix is lowercased and then gets a capital first letter, so "ABC DEF" is shown
    // as "Abc def". The counterpart prefix below is only lowercased.
    val targetPortPrefixText = richText(targetPortPrefix.lowercase()
                                          .replaceFirstChar { it.titlecaseChar() }.toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)).withMargin(
      BeMarginsBuilder.margin(20, 0, 20, 0))
    val counterpartPortPrefixText = richText(counterpartPortPrefix.lowercase().toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)).withMargin(
      BeMarginsBuilder.margin(20, 0, 20, 0))
    val arrowText = richText("".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
    val remotePortTextBox = createRemotePortTextBox(lifetime, remotePortValueProperty)
    // Built after the remote text box because the grid's status handlers enable and disable that
    // same box.
    val localPortWithUrl = createLocalPortWithUrl(lifetime, remotePortTextBox, name)
    val targetPortControl = getTargetPortControl(localPortWithUrl, remotePortTextBox)
    val counterpartPortControl = getCounterpartPortControl(localPortWithUrl, remotePortTextBox)
    // Each column is mapped to a control built above. A control that is not asked for is still
    // created but never placed.
    return computedVisibleColumns?.map { visibleColumn ->
      when (visibleColumn) {
        PortForwardingBackendControlCenterColumns.STATUS -> icon
        PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> targetPortPrefixText
        PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> targetPortControl
        PortForwardingBackendControlCenterColumns.ARROW_TEXT -> arrowText
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> counterpartPortPrefixText
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> counterpartPortControl
        PortForwardingBackendControlCenterColumns.NAME -> name
      }
    } ?: listOf()
  }

  /**
   * Maps a server socket state to a row status. Only Assigned gives a port number, which is
   * written to the counterpart property before the status is published, so listeners reacting to
   * the status already see it.
   */
  fun updateStateDependentData(newState: ServerSocketPortState) {
    val status = when (newState) {
      is ServerSocketPortState.Assigned -> {
        counterpartPortValueProperty.set(newState.port.toString())
        PortForwardingStatus.Success
      }
      is ServerSocketPortState.FailedToAssign -> PortForwardingStatus.Error(newState.reason)
      is ServerSocketPortState.NotAssigned -> PortForwardingStatus.Pending
    }
    // Setting the status fires the handler installed by createLocalPortWithUrl, which resets the
    // row and rebuilds the local-port cell.
    statusProperty.status.set(status)
  }

  private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
    targetPortValueProperty.set(forwardedPort.targetPortNumber.toString())
  }

  /**
   * Sets the text from the port first and then subscribes, so later edits in the text box are
   * stored back in presentation.name for as long as the reset lifetime lasts.
   */
  private fun updateNameProperty(lifetime: Lifetime, forwardedPort: ForwardedPort) {
    nameProperty.set(forwardedPort.presentation.name ?: "")
    // Advise change by textBox
    nameProperty.advise(lifetime) { forwardedPort.presentation.name = it }
  }
  
  /**
   * Follows the same set-then-subscribe pattern as the name, writing edits into
   * presentation.description.
   */
  private fun updateDescriptionProperty(lifetime: Lifetime, forwardedPort: ForwardedPort) {
    descriptionProperty.set(forwardedPort.presentation.description ?: "")
    // Advise change by textBox
    descriptionProperty.advise(lifetime) { forwardedPort.presentation.description = it }
  }

  /**
   * Mirrors one port property into another while rejecting bad input: "8080" is copied as-is if it
   * lies in the valid range, while "80a" or an out-of-range number clears the target to an empty
   * string.
   */
  protected fun advisePortValueUpdate(lifetime: Lifetime, sourcePortProperty: IProperty<String>, portToUpdateProperty: IProperty<String>) {
    sourcePortProperty.advise(lifetime) {
      val portNumber = it.toIntOrNull()
      val newValue = if (portNumber != null && isPortNumberValid(portNumber)) {
        it
      }
      else {
        ""
      }
      portToUpdateProperty.set(newValue)
    }
  }

  /**
   * Returns the parsed port only when it parses as an integer and lies in the valid range, so
   * "abc" yields null; debug logging records each step.
   */
  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val portNumber = portString.toIntOrNull()

    logger.debug { decryptString(1647680970 - 9792, -1647680970 + 11495, 99215392179186L.toInt()) + portNumber }

    if (portNumber == null) {
      logger.debug { decryptString(1647680970 - 9789, 1647680970 - 24291, 99215392179186L.toInt()) + portString }
      return null
    }

    val isValid = isPortNumberValid(portNumber)

    logger.debug {
      decryptString(1647680970 - 9790, -1647680970 + 33718, 99215392179186L.toInt()) + portString +
      decryptString(1647680970 - 9787, 1647680970 - 17380, 99215392179186L.toInt()) + isValid
    }

    if (isValid.not()) return null

    logger.debug { decryptString(1647680970 - 9788, -1647680970 + 15585, 99215392179186L.toInt()) + portNumber }

    return portNumber
  }

  /**
   * Reverse per-client ports open the URL on the client side; all other ports get a link whose
   * target is built from the remote port.
   */
  private fun createLocalUrlLink(lifetime: Lifetime, forwardedPort: ForwardedPort, localPort: String, remotePort: String): BeLink {
    return if (isPerClientReversedForwardedPort(forwardedPort.configuration)) {
      createReversePortLocalUrlLink(lifetime, localPort)
    }
    else {
      createDirectPortLocalUrlLink(lifetime, localPort, remotePort)
    }
  }

  /**
   * The link shows the local port but points to a fixed prefix followed by the remote port.
   */
  private fun createDirectPortLocalUrlLink(lifetime: Lifetime, localPort: String, remotePort: String): BeLink {
    return link(localPort, lifetime,
                decryptString(1391832330 - 58095, -1391832330 + 44716, 4042955996792L.toInt()) + remotePort)
  }

  /**
   * Clicking the link does not navigate locally. It fires openUrlInBrowser on the controller
   * session's protocol with a fixed prefix followed by the local port.
   */
  private fun createReversePortLocalUrlLink(lifetime: Lifetime, localPort: String): BeLink {
    return link(localPort, lifetime) {
      application.getControllerSession().getProtocol()
        .portForwardingModel
        .openUrlInBrowser.fire(decryptString(-2012055570 - 25277, -2012055570 - 20608, 30183018094937L.toInt()) + localPort)
    }
  }

  /**
   * Every validation result of the remote port box updates the shared error flag, so a failed
   * check marks the whole row as having an error.
   */
  private fun createRemotePortTextBox(lifetime: Lifetime, portProperty: IProperty<String>): BeTextBox {
    val remotePortTextBoxValidator = getRemotePortTextBoxValidator()
    val textBox = textBox(portProperty, lifetime).withValidationRule(lifetime, remotePortTextBoxValidator)
    textBox.validationResult.advise(lifetime) { myHasError.set(it.state != ValidationStates.validationPassed) }
    return textBox
  }

  /**
   * Returns one grid whose single element is replaced as the row changes. Status changes, port
   * changes and the read-only flag each rewrite it, and whichever fires last decides what is
   * shown.
   */
  protected fun createLocalPortWithUrl(lifetime: Lifetime, remotePortValueTextBox: BeTextBox, nameTextBox: BeTextBox): BeGrid {
    val localPortWithUrl = horizontalGrid {  }
    // Each status redraw takes the next lifetime, which ends the text box or link subscriptions
    // made by the previous redraw.
    val statusLifetimes = SequentialLifetimes(lifetime)

    // Reset runs before the redraw so the properties read by updatePortStatus reflect the
    // currently bound port.
    statusProperty.status.advise(lifetime) { newStatus ->
      reset()
      updatePortStatus(statusLifetimes.next(), newStatus, remotePortValueTextBox, localPortWithUrl)
    }
    // Exposed ports show their exposed URL instead of a status-driven cell; all other ports,
    // including a null port, redraw from the current status.
    forwardedPortProperty.advise(lifetime){ port ->
      if(port != null && isExposedPort(port.configuration)){
        updateRowAsExposed(portConfiguration = port.configuration as PortConfiguration.UrlExposure, remotePortValueTextBox, localPortWithUrl)
      } else {
        updatePortStatus(statusLifetimes.next(), statusProperty.status.value, remotePortValueTextBox, localPortWithUrl)
      }
    }
    // Runs its action whenever the flag becomes true, after the status and port handlers above
    // have been installed.
    isReadOnlyProperty.whenTrue(lifetime) { updateRowAsReadonly(remotePortValueTextBox, localPortWithUrl, nameTextBox) }

    return localPortWithUrl
  }

  /**
   * A non-numeric string gives a validation error without arguments; a number outside the valid
   * range gives an error message that includes the number and the range.
   */
  protected fun validatePortString(portString: String): ValidationCheckResult {
    val portToForward = portString.toIntOrNull()
    if (portToForward == null) {
      return ValidationCheckResult(
        SplitBackendBundle.message(decryptString(610524060 + 60302, 610524060 + 60211, 31435476218701L.toInt())),
        states = ValidationStates.validationError)
    }
    else if (!isPortNumberValid(portToForward)) {
      return ValidationCheckResult(
        PlatformSplitBundle.message(decryptString(610524060 + 60303, -610655130 + 56459, 31435476218701L.toInt()),
                                    portToForward, PortForwardingConfiguration.validPortsRange.toString()),
        states = ValidationStates.validationError)

    }

    return ValidationCheckResult(states = ValidationStates.validationPassed)
  }

  /**
   * A blank local port passes, so the field may be left empty. Otherwise the format and range
   * check runs first, and only a port that passes it is checked against ports already forwarded on
   * the frontend.
   */
  open fun getLocalPortTextBoxValidator(): (String) -> ValidationCheckResult {
    return { portString ->
      if (portString.isBlank()) {
        ValidationCheckResult(states = ValidationStates.validationPassed)
      }
      else {
        val initialValidationResult = validatePortString(portString)
        if (initialValidationResult.states != ValidationStates.validationPassed) {
          initialValidationResult
        }
        else {
          val portToForward = portString.toIntOrNull()
          if (portToForward == null) {
            ValidationCheckResult(
              SplitBackendBundle.message(decryptString(-13631280 + 12166, 13631280 - 28142, 126031506719748L.toInt())),
              states = ValidationStates.validationError)
          }
          else if (isFrontendPortAlreadyForwarded(portToForward)) {
            ValidationCheckResult(
              SplitBackendBundle.message(decryptString(-13631280 + 12165, 13631280 - 15630, 126031506719748L.toInt())),
              states = ValidationStates.validationError)
          }
          else {
            ValidationCheckResult(states = ValidationStates.validationPassed)
          }
        }
      }
    }
  }

  /**
   * Unlike the local validator, a blank remote port is not exempt and fails the format check.
   */
  open fun getRemotePortTextBoxValidator(): (String) -> ValidationCheckResult {
    return { portString ->
      val initialValidationResult = validatePortString(portString)
      if (initialValidationResult.states != ValidationStates.validationPassed) {
        initialValidationResult
      }
      else {
        // validatePortString has already accepted this string as an integer, so toInt here gets
        // the same value that toIntOrNull did.
        if (isBackendPortAlreadyForwarded(portString.toInt()))   {
          ValidationCheckResult(
            SplitBackendBundle.message(decryptString(667146300 + 2218, 667146300 + 4796, 123622710809782L.toInt())),
            states = ValidationStates.validationError)
        }
        else {
          ValidationCheckResult(states = ValidationStates.validationPassed)
        }
      }
    }
  }

  /**
   * Looks up the manager's current ports for the controller session on every call, so validation
   * reflects forwardings added after the row was built.
   */
  private fun isBackendPortAlreadyForwarded(port: Int): Boolean {
    val forwardedPorts = PerClientPortForwardingManager.getInstance(application.getControllerSession()).ports
    return ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, port).isNotEmpty()
  }

  private fun isFrontendPortAlreadyForwarded(port: Int): Boolean {
    val forwardedPorts = PerClientPortForwardingManager.getInstance(application.getControllerSession()).ports
    return ForwardedPortsFilter.filterFrontendForwardedPorts(forwardedPorts, port).isNotEmpty()
  }

  /**
   * Starts from error defaults for the icon and tooltip. Success only replaces them when a port is
   * bound, so a success status without a port shows the error icon.
   */
  private fun updatePortStatus(lifetime: Lifetime, status: PortForwardingStatus, remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid) {
    var icon: Icon = AllIcons.General.BalloonError
    var tooltip: String = getErrorTooltipMessage()
    val forwardedPort = forwardedPortProperty.value

    // Both port texts are read once before the branch and used only for the success link.
    val localPortValue = localPortValueProperty.value
    val remotePortValue = remotePortValueProperty.value

    when (status) {
      is PortForwardingStatus.Pending -> {
        icon = status.defaultIcon
        tooltip = status.getMessage(forwardedPort)

        // While pending, the local port is editable; its validation results feed the same error
        // flag as the remote port box.
        val localPortTextBoxValidator = getLocalPortTextBoxValidator()
        val localPortTextBox = textBox(localPortValueProperty, lifetime).withValidationRule(lifetime, localPortTextBoxValidator)
        localPortTextBox.validationResult.advise(lifetime) { myHasError.set(it.state != ValidationStates.validationPassed) }

        localPortWithUrlGrid.setElement(localPortTextBox)
      }
      is PortForwardingStatus.Success -> {
        // A forwarded port's remote side can no longer be edited, even if no port is bound yet.
        remotePortValueTextBox.enabled.set(false)

        if (forwardedPort != null) {
          localPortWithUrlGrid.setElement(createLocalUrlLink(lifetime, forwardedPort, localPortValue, remotePortValue))
          // Presentation values from the port take precedence over the default forwarded icon and
          // tooltip.
          icon = forwardedPort.presentation.icon ?: forwardedIcon
          tooltip = forwardedPort.presentation.tooltip?:  getForwardedStateTooltipMessage()
        }
      }
      is PortForwardingStatus.Error -> {
        icon = errorIcon
        tooltip = getErrorTooltipMessage()

        localPortWithUrlGrid.setElement(label(getErrorTooltipMessage()))
      }
    }
    // Tooltip and icon are published after the branch so each status ends with one consistent
    // pair.
    tooltipProperty.set(tooltip)
    statusProperty.icon.set(icon)
  }

  /**
   * If a port is bound, it replaces the cell with a link, then disables the remote box, the cell
   * and the name box; the link uses the row's lifetime rather than a status lifetime.
   */
  private fun updateRowAsReadonly(remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid, nameTextBox: BeTextBox) {
    tooltipProperty.set(getReadOnlyTooltipText())
    // Update local port to link
    forwardedPortProperty.value?.let {
      localPortWithUrlGrid.setElement(createLocalUrlLink(
        lifetime,
        it,
        localPortValueProperty.value,
        remotePortValueProperty.value,
      ))
    }
    remotePortValueTextBox.enabled.set(false)
    localPortWithUrlGrid.enabled.set(false)
    nameTextBox.enabled.set(false)
  }

  /**
   * Copies the exposed URL into the local port property and shows it as a link to that URL, bound
   * to the row's lifetime; both port cells are then disabled.
   */
  private fun updateRowAsExposed(portConfiguration: PortConfiguration.UrlExposure, remotePortValueTextBox: BeTextBox, localPortUrlGrid: BeGrid){
    localPortValueProperty.set(portConfiguration.exposedUrl)
    localPortUrlGrid.setElement(link(localPortValueProperty.value, lifetime, portConfiguration.exposedUrl))
    remotePortValueTextBox.enabled.set(false)
    localPortUrlGrid.enabled.set(false)
  }

  companion object {
    // XOR masks applied by position while unpacking the class string table
    private val STRING_MASKS = intArrayOf(12, 96, 8, 23, 86, 85, 78)

    // Per-entry key chosen by the first character of an encrypted class string
    private val STRING_KEYS = intArrayOf(
      228, 241, 148, 155, 203, 156, 207, 123, 101, 24, 220, 67, 72, 92, 224, 95,
      213, 91, 144, 43, 84, 176, 39, 108, 187, 127, 209, 75, 196, 139, 19, 102,
      114, 161, 230, 236, 64, 59, 65, 175, 9, 31, 198, 186, 81, 145, 17, 237,
      57, 36, 254, 42, 167, 194, 25, 160, 249, 238, 4, 192, 132, 178, 174, 7,
      211, 124, 8, 110, 232, 189, 66, 138, 240, 6, 10, 68, 89, 70, 121, 190,
      193, 216, 252, 53, 243, 51, 27, 165, 73, 46, 182, 71, 56, 34, 26, 242,
      235, 115, 184, 244, 180, 28, 13, 32, 255, 119, 147, 247, 239, 30, 60, 233,
      229, 12, 150, 142, 158, 120, 61, 246, 128, 49, 195, 168, 250, 90, 50, 106,
      152, 109, 18, 33, 40, 113, 80, 29, 141, 227, 223, 55, 172, 166, 38, 202,
      153, 69, 85, 21, 87, 214, 136, 122, 129, 47, 5, 112, 212, 248, 197, 52,
      146, 143, 131, 126, 62, 0, 48, 86, 234, 219, 94, 199, 16, 14, 226, 137,
      105, 1, 88, 205, 173, 179, 134, 208, 133, 74, 44, 104, 169, 20, 99, 111,
      253, 130, 63, 22, 149, 37, 35, 151, 3, 76, 218, 222, 100, 251, 15, 58,
      159, 217, 54, 181, 188, 163, 11, 2, 201, 225, 170, 157, 117, 125, 154, 221,
      41, 77, 171, 23, 200, 164, 98, 107, 118, 206, 135, 140, 79, 191, 96, 93,
      116, 103, 231, 183, 45, 97, 210, 78, 245, 177, 185, 215, 162, 204, 82, 83,
    )

    // XOR masks applied by position while unpacking the companion string table
    private val COMPANION_STRING_MASKS = intArrayOf(74, 87, 115, 107, 21, 91, 34)

    // Per-entry key chosen by the first character of an encrypted companion string
    private val COMPANION_STRING_KEYS = intArrayOf(
      24, 197, 227, 143, 91, 206, 36, 46, 104, 130, 198, 118, 214, 57, 90, 83,
      196, 172, 121, 139, 92, 147, 49, 181, 97, 15, 242, 12, 112, 231, 237, 89,
      163, 247, 221, 127, 129, 199, 177, 229, 64, 159, 56, 48, 108, 103, 244, 179,
      189, 42, 162, 17, 235, 230, 187, 43, 236, 135, 246, 41, 77, 228, 133, 169,
      253, 14, 183, 137, 142, 217, 251, 150, 94, 243, 138, 124, 216, 40, 145, 105,
      84, 4, 201, 170, 86, 210, 62, 154, 22, 59, 175, 164, 71, 54, 25, 33,
      38, 26, 78, 51, 117, 165, 252, 65, 30, 61, 192, 174, 45, 34, 141, 136,
      27, 202, 67, 0, 60, 96, 239, 16, 250, 85, 218, 21, 87, 88, 184, 50,
      52, 171, 23, 188, 160, 28, 68, 35, 222, 166, 74, 213, 76, 44, 95, 107,
      233, 100, 19, 13, 156, 255, 215, 2, 134, 6, 204, 157, 82, 200, 167, 186,
      144, 69, 128, 55, 122, 225, 185, 226, 180, 207, 58, 47, 234, 111, 212, 106,
      72, 193, 39, 123, 7, 132, 80, 241, 203, 152, 81, 20, 211, 11, 10, 248,
      151, 99, 9, 120, 125, 208, 63, 73, 224, 195, 5, 232, 31, 149, 161, 209,
      101, 115, 1, 191, 245, 79, 113, 66, 254, 219, 190, 116, 238, 240, 75, 178,
      8, 173, 140, 205, 131, 3, 168, 53, 220, 194, 126, 223, 70, 153, 110, 114,
      176, 18, 155, 148, 119, 98, 109, 249, 93, 32, 29, 158, 37, 146, 182, 102,
    )

    /**
     * The second unpack pass continues at the index returned by the first, so both packed tables
     * fill one 40-slot array without overlap.
     */
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(40).also {
      val next = unpackStrings("", 8, 55, STRING_MASKS, it, 0)
      unpackStrings("", 12, 38, STRING_MASKS, it, next)
    }

    /**
     * Cache parallel to encryptedStrings: slot i holds the decoded form of entry i after its first
     * use.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(40)

    /**
     * A separate three-entry table serves the companion tooltip helpers.
     */
    private val companionEncryptedStrings: Array<String?> = arrayOfNulls<String>(3).also {
      unpackStrings("", 59, 124, COMPANION_STRING_MASKS, it, 0)
    }

    private val companionDecryptedStrings: Array<String?> = arrayOfNulls(3)

    private val logger = Logger.getInstance(Companion::class.java)

    private val errorIcon: Icon = AllIcons.General.BalloonError

    private val forwardedIcon: Icon = AllIcons.General.InspectionsOK

    private fun getForwardedStateTooltipMessage() =
      SplitBackendBundle.message(decryptCompanionString(-1125498090 + 34340, 1125498090 - 34267, 107471841185633L.toInt()))

    private fun getErrorTooltipMessage() =
      SplitBackendBundle.message(decryptCompanionString(1961069340 + 19955, 1961069340 + 27182, 37879277674325L.toInt()))

    private fun getReadOnlyTooltipText() =
      SplitBackendBundle.message(decryptCompanionString(1904053890 - 50113, -1903922820 - 62845, 8282600950937L.toInt()))

    /**
     * Shared by the display-mirroring, validation and parsing paths, so all of them accept the
     * same configured range.
     */
    private fun isPortNumberValid(port: Int): Boolean {
      return port in PortForwardingConfiguration.validPortsRange
    }

    // Splits a packed table of length-prefixed entries and removes the positional XOR mask from each entry
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, masks: IntArray, target: Array<String?>, start: Int): Int {
      // count is the next slot to write in target; the returned value is one past the last slot
      // written.
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          // Each character is XORed with the key combined with a mask picked by position modulo 7;
          // for example, with key 5 and mask 3, the character at position 0 is XORed with 6.
          chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) return count
        // After the first entry, each entry's length is stored as one character placed right
        // before it, which is then skipped.
        length = packed[offset].code
        offset++
      }
    }

    /**
     * The index is id XOR salt XOR a constant, cut to 16 bits; seed XOR salt becomes the mixed
     * value that provides both rolling keys.
     */
    private fun decryptString(id: Int, seed: Int, salt: Int): String {
      val index = (id xor salt xor 0x7473) and 0xffff
      return decryptEntry(encryptedStrings, decryptedStrings, STRING_KEYS, index, seed xor salt)
    }

    private fun decryptCompanionString(id: Int, seed: Int, salt: Int): String {
      val index = (id xor salt xor 0x65a) and 0xffff
      return decryptEntry(companionEncryptedStrings, companionDecryptedStrings, COMPANION_STRING_KEYS, index, seed xor salt)
    }

    // Decrypts a table entry once with two rolling keys (even and odd positions) and caches the result
    private fun decryptEntry(encrypted: Array<String?>, decrypted: Array<String?>, keys: IntArray, index: Int, mixed: Int): String {
      // A cached result returns at once, so each entry is decoded at most once per table.
      decrypted[index]?.let { return it }
      val chars = encrypted[index]!!.toCharArray()
      // The low byte of the first encrypted character selects the base key from the 256-entry
      // table.
      val key = keys[chars[0].code and 0xff]
      // Subtracting the base key and adding 256 when negative keeps the key in 0..255; for
      // example, a low byte of 10 with base key 30 gives 236.
      var evenKey = (mixed and 0xff) - key
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd key takes the second byte of mixed, so positions 0, 2, 4 and so on and positions
      // 1, 3, 5 and so on use independent key streams.
      var oddKey = ((mixed and 0xffff) ushr 8) - key
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // After each character, the key is rotated right by 3 within 8 bits and XORed with the
          // decoded character; for example, key 1 becomes 32 before that XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The decoded string is interned and stored in the cache slot for later calls.
      val result = String(chars).intern()
      decrypted[index] = result
      return result
    }
  }
}
