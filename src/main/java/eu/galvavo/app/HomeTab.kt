package eu.galvavo.app

/**
 * Private top-level enum; entry order gives each tab's ordinal.
 */
internal enum class HomeTab { Gallery, Documents, Vault, Offline, Sync }
