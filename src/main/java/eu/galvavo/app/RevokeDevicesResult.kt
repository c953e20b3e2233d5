/*
 * Two counts: the devices revoked and the active devices still remaining.
 */
package eu.galvavo.app

data class RevokeDevicesResult(
    val revokedCount: Int,
    val activeRemainingCount: Int
)
