/*
 * Lists the five values that SetupCheckState.status can hold, from Idle and Running to Error.
 */
package eu.galvavo.app

internal enum class SetupCheckStatus {
    Idle,
    Running,
    Success,
    Warning,
    Error,
}
