package eu.galvavo.app

/**
 * Internal top-level enum; entry order gives each tab's ordinal.
 */
internal enum class HomeTab { Gallery, Documents, Vault, Offline, Sync }
