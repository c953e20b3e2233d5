/*
 * Clears FLAG_SECURE from the given window when the Compose effect that returned this result is
 * disposed.
 */
package eu.galvavo.app

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class GalvaVoAppDisposeWindowFlags(private val window: Window) : DisposableEffectResult {
    override fun dispose() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
