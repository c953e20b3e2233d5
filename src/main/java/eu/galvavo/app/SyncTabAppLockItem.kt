/*
 * Adapts app-lock and screen-protection settings into a lazy grid item: the constructor captures
 * the values and callbacks, and invoking the instance inside a LazyGridItemScope renders
 * AppLockPanel with them unchanged.
 */
package eu.galvavo.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class SyncTabAppLockItem(
    private val appLockEnabled: Boolean,
    private val deviceLockAvailable: Boolean,
    private val busy: Boolean,
    private val onAppLockEnabledChange: (Boolean) -> Unit,
    private val screenProtectionEnabled: Boolean,
    private val onScreenProtectionEnabledChange: (Boolean) -> Unit
) {
    /**
     * The item keeps no Compose state, so it always shows the values it was built with.
     */
    @Composable
    operator fun LazyGridItemScope.invoke() {
        AppLockPanel(
            appLockEnabled,
            deviceLockAvailable,
            busy,
            onAppLockEnabledChange,
            screenProtectionEnabled,
            onScreenProtectionEnabledChange
        )
    }
}
