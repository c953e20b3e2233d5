/*
 * Sets one file's favorite flag through the relay and stores the Boolean result in the caller's
 * Ref.BooleanRef, so the caller can read it after this suspend call returns.
 */
package eu.galvavo.app

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal suspend fun galvaVoAppToggleFavoriteRelay(
    relayUrl: MutableState<String>,
    accessToken: String,
    resolution: RelayDeviceResolution,
    libraryId: String,
    targetPath: String,
    nextFavorite: Boolean,
    favoriteResult: Ref.BooleanRef,
) {
    // The relay URL is read when the call runs, and the device id comes from the given resolution.
    favoriteResult.element = GalvaVoRepository.setFavoriteViaRelay(
        relayUrl = relayUrl.value,
        accessToken = accessToken,
        deviceId = resolution.deviceId,
        libraryId = libraryId,
        relativePath = targetPath,
        favorite = nextFavorite
    )
}
