package eu.galvavo.app

/** Estados agregados para la UI del centro de sincronización. */
internal data class SyncCenterSnapshot(
    val cameraTitle: String,
    val cameraDetail: String,
    val documentTitle: String,
    val documentDetail: String,
    val queueTitle: String,
    val queueDetail: String,
    val lastIssueTitle: String,
    val lastIssueDetail: String
)
