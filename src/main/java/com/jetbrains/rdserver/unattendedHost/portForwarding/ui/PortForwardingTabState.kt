package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

/**
 * Represents the state of the Port Forwarding tab in the UI.
 *
 * This class holds the state related to port forwarding, including properties such as whether
 * the system is saving data, ports are available, selected ports, and various lists of forwarded ports.
 * It provides functionality to add or remove ports, update the combined list of all forwarded ports,
 * and identify the appropriate list for a given forwarded port.
 *
 * @property isSaving Indicates if the system is currently saving changes. Default: false.
 * @property hasPorts A [Property] indicating whether there are any ports available for forwarding. Default: false.
 * @property selectedPort A [Property] that holds the currently selected [ForwardedPortUiData], or null if none is selected.
 * @property reverseForwardPorts A [ViewableList] of [ForwardedPortUiData] for reverse forwarded ports.
 * @property directForwardPorts A [ViewableList] of [ForwardedPortUiData] for direct forwarded ports.
 * @property exposedPorts A [ViewableList] of [ForwardedPortUiData] for exposed ports.
 * @property allForwardedPorts A [ViewableList] of [ForwardedPortUiData] representing all forwarded ports combined.
 * @property isRemote A [Property] indicating whether the system is running in remote mode.
 * @property hasUnsavedChanges An [OptProperty] indicating if the state has unsaved changes.
 * @property hasNoInputErrors A [Property] indicating whether there are no input errors in the forwarding data.
 */
internal data class PortForwardingTabState(
    var isSaving: Boolean = false,
    val hasPorts: Property<Boolean> = Property(false),
    val selectedPort: Property<ForwardedPortUiData?> = Property(null),
    val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
    val isRemote: Property<Boolean> = Property(false),
    val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),
    var hasNoInputErrors: Property<Boolean> = Property(true)
) {
    val allListsForForwardedPorts: List<ViewableList<ForwardedPortUiData>> =
        listOf(reverseForwardPorts, directForwardPorts, exposedPorts)

    init {
        allListsForForwardedPorts.forEach {
            it.advise(Lifetime.Eternal) { updateAllForwardedPortsList() }
        }
    }

    /**
     * Removes the forwarded port at the given [index], counted across the reverse, direct
     * and exposed port lists in that order.
     *
     * @param index Position of the port in the concatenation of all forwarded port lists.
     * @return Removed port, or null if the port wasn't found.
     */
    fun removeForwardedPortAt(index: Int): ForwardedPortUiData? {
        var remainingIndex = index
        allListsForForwardedPorts.forEach {
            if (remainingIndex < it.size) {
                return it.removeAt(remainingIndex)
            }
            remainingIndex -= it.size
        }
        return null
    }

    /**
     * Adds a port to the appropriate list.
     *
     * @param portData Port data to add.
     */
    fun addForwardedPort(portData: ForwardedPortUiData) {
        findTargetForwardedPortsList(portData).add(portData)
    }

    /**
     * Adds multiple ports to the appropriate lists.
     *
     * @param portsData List of port data to add.
     */
    fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
        portsData.forEach {
            addForwardedPort(it)
        }
    }

    /**
     * Removes a specific port data from the appropriate list.
     *
     * @param portData Port data to remove.
     */
    fun removeForwardedPort(portData: ForwardedPortUiData) {
        findTargetForwardedPortsList(portData).remove(portData)
    }

    /**
     * Updates the combined list of all forwarded ports by aggregating data
     * from the individual reverse, direct, and exposed port lists.
     */
    private fun updateAllForwardedPortsList() {
        allForwardedPorts.clear()
        allForwardedPorts.addAll(reverseForwardPorts)
        allForwardedPorts.addAll(directForwardPorts)
        allForwardedPorts.addAll(exposedPorts)
    }

    /**
     * Finds the target [ViewableList] of forwarded ports based on the type of the given [portUiData].
     *
     * This method determines the appropriate list for the provided port data.
     * If the port data represents a reverse forwarded port, it returns the reverse forwarded ports list.
     * If the port data corresponds to an exposed port, it returns the exposed ports list,
     * and if the port data represents a direct forwarded port, it returns the direct forwarded ports list.
     * If the port data is of an unsupported type, an [IllegalStateException] is thrown.
     *
     * @param portUiData The port data for which the corresponding list must be identified.
     * @return The corresponding [ViewableList] of [ForwardedPortUiData].
     * @throws IllegalStateException If the type of the port data is unsupported.
     */
    private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData): ViewableList<ForwardedPortUiData> {
        return when (portUiData) {
            is ForwardedReversePortUiData -> reverseForwardPorts
            is ForwardedExposedPortUiData -> exposedPorts
            is ForwardedDirectPortUiData -> directForwardPorts
            else -> throw IllegalStateException("Unsupported type ${portUiData.javaClass.simpleName}")
        }
    }
}
