/*
 * Removes the given lifecycle event observer from its owner's lifecycle when the Compose effect
 * that returned this result is disposed.
 */
package eu.galvavo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class GalvaVoAppDisposeObserver(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
