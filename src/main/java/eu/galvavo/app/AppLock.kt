package eu.galvavo.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

private const val AppLockPurposeUnlock = "unlock"

private const val AppLockPurposeEnable = "enable"

private const val AppLockPurposeDisable = "disable"

/** True when the phone has a PIN, pattern or password the credential screen can ask for. */
fun deviceCredentialAvailable(context: Context): Boolean =
    context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

fun loadAppLockEnabled(context: Context): Boolean =
    context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE).getBoolean("app_lock_enabled", false)

fun loadScreenProtectionEnabled(context: Context): Boolean =
    context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE).getBoolean("screen_protection_enabled", false)

/**
 * Opens the device credential screen; its result comes back to galvaVoAppHandleAppLockResult,
 * which reads the purpose kept here.
 */
private fun launchDeviceCredential(
    context: Context,
    purpose: String,
    title: String,
    appLockPromptPurpose: MutableState<String>,
    appLockLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    message: MutableState<String>,
) {
    @Suppress("DEPRECATION")
    val intent = context.getSystemService(KeyguardManager::class.java)
        ?.createConfirmDeviceCredentialIntent(title, "Devam etmek için cihaz kilidini doğrula.")
    if (intent == null) {
        message.value = "Cihazda ekran kilidi yok. Once PIN, desen veya parola ayarla."
        return
    }
    appLockPromptPurpose.value = purpose
    appLockLauncher.launch(intent)
}

/** Turning the lock on or off is confirmed with the device credential first. */
internal fun galvaVoAppSetAppLockEnabled(
    context: Context,
    enabled: Boolean,
    appLockPromptPurpose: MutableState<String>,
    appLockLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    message: MutableState<String>,
) {
    launchDeviceCredential(
        context,
        if (enabled) AppLockPurposeEnable else AppLockPurposeDisable,
        if (enabled) "Uygulama kilidini etkinlestir" else "Uygulama kilidini kapat",
        appLockPromptPurpose,
        appLockLauncher,
        message,
    )
}

internal fun galvaVoAppRequestAppUnlock(
    context: Context,
    appLockPromptPurpose: MutableState<String>,
    appLockLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    message: MutableState<String>,
) {
    launchDeviceCredential(context, AppLockPurposeUnlock, "GalvaVo kilidini ac", appLockPromptPurpose, appLockLauncher, message)
}

/** Result of appLockLauncher. */
internal fun galvaVoAppHandleAppLockResult(
    context: Context,
    resultCode: Int,
    appLockPromptPurpose: MutableState<String>,
    appLockEnabled: MutableState<Boolean>,
    appUnlocked: MutableState<Boolean>,
    message: MutableState<String>,
) {
    val purpose = appLockPromptPurpose.value
    appLockPromptPurpose.value = ""
    if (resultCode != Activity.RESULT_OK) {
        message.value = "Cihaz kilidi dogrulanmadi."
        return
    }
    if (purpose == AppLockPurposeEnable || purpose == AppLockPurposeDisable) {
        val enabled = purpose == AppLockPurposeEnable
        context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE).edit()
            .putBoolean("app_lock_enabled", enabled)
            .apply()
        appLockEnabled.value = enabled
        message.value = if (enabled) "Uygulama kilidi etkinlestirildi." else "Uygulama kilidi kapatildi."
    }
    appUnlocked.value = true
}

/**
 * The app locks again when it goes to the background, except while it shows the credential
 * screen itself.
 */
internal fun relockOnStop(
    event: Lifecycle.Event,
    appLockPromptPurpose: MutableState<String>,
    appUnlocked: MutableState<Boolean>,
) {
    if (event == Lifecycle.Event.ON_STOP && appLockPromptPurpose.value.isBlank()) {
        appUnlocked.value = false
    }
}

@Composable
internal fun AppLockRelockEffect(
    appLockEnabled: MutableState<Boolean>,
    appLockPromptPurpose: MutableState<String>,
    appUnlocked: MutableState<Boolean>,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, appLockEnabled.value) {
        if (!appLockEnabled.value) return@DisposableEffect GalvaVoAppDisposeNoop()
        val observer = LifecycleEventObserver { _, event -> relockOnStop(event, appLockPromptPurpose, appUnlocked) }
        lifecycleOwner.lifecycle.addObserver(observer)
        GalvaVoAppDisposeObserver(lifecycleOwner, observer)
    }
}

internal fun galvaVoAppSetScreenProtectionEnabled(
    context: Context,
    enabled: Boolean,
    screenProtectionEnabled: MutableState<Boolean>,
    message: MutableState<String>,
) {
    context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE).edit()
        .putBoolean("screen_protection_enabled", enabled)
        .apply()
    screenProtectionEnabled.value = enabled
    message.value = if (enabled) {
        "Ekran korumasi acik: ekran goruntusu ve kaydi engellenir."
    } else {
        "Ekran korumasi kapatildi."
    }
}

/** FLAG_SECURE on the activity window while screen protection is on. */
@Composable
internal fun ScreenProtectionEffect(activity: Activity, enabled: Boolean) {
    DisposableEffect(activity, enabled) {
        if (!enabled) return@DisposableEffect GalvaVoAppDisposeNoop()
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        GalvaVoAppDisposeWindowFlags(activity.window)
    }
}

/**
 * Re-reads the sync status each time the app returns to the foreground, so background runs and
 * permission changes made in the system settings show up.
 */
@Composable
internal fun SyncStatusResumeEffect(enabled: Boolean, onResume: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnResume by rememberUpdatedState(onResume)
    DisposableEffect(lifecycleOwner, enabled) {
        if (!enabled) return@DisposableEffect GalvaVoAppDisposeNoop()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) currentOnResume()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        GalvaVoAppDisposeObserver(lifecycleOwner, observer)
    }
}
