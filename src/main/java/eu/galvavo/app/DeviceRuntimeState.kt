/*
 * File-private snapshot of network, metering and charging state. The battery percentage is
 * nullable.
 */
package eu.galvavo.app

private data class DeviceRuntimeState(
    val networkConnected: Boolean,
    val networkMetered: Boolean,
    val charging: Boolean,
    val batteryPercent: Int?
)
