package eu.galvavo.app

/**
 * Private top-level enum; entry order gives each tab's ordinal.
 */
private enum class HomeTab { Gallery, Documents, Vault, Offline, Sync }
