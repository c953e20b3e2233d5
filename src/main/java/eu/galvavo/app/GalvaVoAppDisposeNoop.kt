/*
 * Disposes nothing, for effects that need a result without any cleanup.
 */
package eu.galvavo.app

import androidx.compose.runtime.DisposableEffectResult

class GalvaVoAppDisposeNoop : DisposableEffectResult {
    override fun dispose() = Unit
}
