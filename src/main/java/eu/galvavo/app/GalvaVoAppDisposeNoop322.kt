package eu.galvavo.app

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal result for when the effect registered nothing to undo.
 */
class GalvaVoAppDisposeNoop322 : DisposableEffectResult {
    override fun dispose() = Unit
}
