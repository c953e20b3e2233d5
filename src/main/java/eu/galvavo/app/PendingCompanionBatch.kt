/*
 * Bundles pending notifications and the optional clipboard entry for one send.
 */
package eu.galvavo.app

import org.json.JSONArray
import org.json.JSONObject

data class PendingCompanionBatch(
    val notifications: JSONArray,
    val clipboard: JSONObject?,
)
