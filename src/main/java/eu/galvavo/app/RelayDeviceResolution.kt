/*
 * Pairs a list of relay device summaries with a device id.
 */
package eu.galvavo.app

internal data class RelayDeviceResolution(
    val devices: List<RelayDeviceSummary>,
    val deviceId: String,
)
