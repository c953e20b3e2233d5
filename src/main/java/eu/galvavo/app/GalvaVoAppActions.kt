/*
 * Turns UI events into work on Compose state. The object keeps no state of its own: callers pass
 * in MutableState holders, which these functions read and then forward to helpers that write
 * results back. The two gallery sync entry points check one permission and then either run the
 * sync or ask for the media read permissions. The download handlers store the chosen item in state
 * before launching the picker. The relay handlers validate input synchronously and launch the
 * network steps in the given coroutine scope.
 */
package eu.galvavo.app

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Holds the callbacks that start gallery sync, download files and vault items,
// clear the vault preview, and connect to or register on the relay.
internal object GalvaVoAppActions {
    /**
     * Runs gallery sync if the gallery permission is already granted, otherwise asks for media
     * read permissions. Most parameters are not used here and are forwarded unchanged to
     * galvaVoAppRunGallerySync, which receives the same holders the caller owns.
     */
    internal fun startGallerySyncOrRequestPermission(context: Context, syncPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, scope: CoroutineScope, useRelay: MutableState<Boolean>, relayUrl: MutableState<String>, relayUsername: MutableState<String>, relayPassword: MutableState<String>, baseUrl: MutableState<String>, apiKey: MutableState<String>, message: MutableState<String>, busy: MutableState<Boolean>, connectionAssistVersion: MutableState<Int>, connectionAssistState: MutableState<SetupCheckState>, autoBackupSnapshot: MutableState<AutoBackupSnapshot?>, documentSyncSnapshot: MutableState<DocumentSyncSnapshot?>, connectionHealth: MutableState<ConnectionHealthSnapshot?>, syncCenterSnapshot: MutableState<SyncCenterSnapshot?>, galleryFiles: MutableState<List<RemoteFileItem>>, folderPath: MutableState<String>, selectedRelayDeviceId: MutableState<String>, relayAccessToken: MutableState<String>, relayDevices: MutableState<List<RelayDeviceSummary>>, pairedDevices: MutableState<List<PairedDeviceSummary>>, securityEvents: MutableState<List<SecurityEventSummary>>, trashEntries: MutableState<List<TrashEntrySummary>>, storageSummary: MutableState<StorageSummary?>, diagnosticsReport: MutableState<DiagnosticsReportSummary?>) {
        // Only the single permission returned by galleryPermission() is checked, although the
        // request branch asks for the whole mediaReadPermissions() array.
        val permission = galleryPermission()
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            // Called directly on the calling thread with the caller's scope, so any asynchronous
            // work is started by galvaVoAppRunGallerySync, not by this function.
            galvaVoAppRunGallerySync(
                scope = scope,
                useRelay = useRelay,
                relayUrl = relayUrl,
                relayUsername = relayUsername,
                relayPassword = relayPassword,
                baseUrl = baseUrl,
                apiKey = apiKey,
                message = message,
                busy = busy,
                context = context,
                connectionAssistVersion = connectionAssistVersion,
                connectionAssistState = connectionAssistState,
                autoBackupSnapshot = autoBackupSnapshot,
                documentSyncSnapshot = documentSyncSnapshot,
                connectionHealth = connectionHealth,
                syncCenterSnapshot = syncCenterSnapshot,
                galleryFiles = galleryFiles,
                folderPath = folderPath,
                selectedRelayDeviceId = selectedRelayDeviceId,
                relayAccessToken = relayAccessToken,
                relayDevices = relayDevices,
                pairedDevices = pairedDevices,
                securityEvents = securityEvents,
                trashEntries = trashEntries,
                storageSummary = storageSummary,
                diagnosticsReport = diagnosticsReport
            )
        } else {
            // Only asks for the permissions and returns. Nothing here starts the sync after the
            // user answers. What happens next depends on the result callback registered with
            // syncPermissionLauncher.
            syncPermissionLauncher.launch(mediaReadPermissions())
        }
    }

    /**
     * Starts a file download by remembering which item is being saved and then launching the
     * destination picker.
     */
    internal fun onDownloadFileClicked(downloadLauncher: ManagedActivityResultLauncher<String, Uri?>, pendingDownload: MutableState<Pair<String, RemoteFileItem>?>, item: RemoteFileItem) {
        // Stored before the launch because the launcher's result is only a Uri? and does not name
        // the item. The result handling must read pendingDownload to know what to write. The
        // "documents" tag travels with the item in the Pair.
        setPendingDownload(target = pendingDownload, value = "documents" to item)
        // item.name is the String input to the launcher. For example, an item named "report.pdf"
        // is passed as "report.pdf".
        downloadLauncher.launch(item.name)
    }

    /**
     * Vault counterpart of onDownloadFileClicked. The pending value is the VaultItemSummary alone,
     * with no source tag.
     */
    internal fun onVaultDownloadClicked(vaultDownloadLauncher: ManagedActivityResultLauncher<String, Uri?>, pendingVaultDownload: MutableState<VaultItemSummary?>, item: VaultItemSummary) {
        // Must come before the launch for the same reason as in onDownloadFileClicked: the Uri?
        // result alone cannot identify the vault item.
        setPendingVaultDownload(target = pendingVaultDownload, value = item)
        vaultDownloadLauncher.launch(item.name)
    }

    /**
     * Closes the vault preview by clearing its state and then removing the preview files for this
     * context.
     */
    internal fun onVaultPreviewDismissed(context: Context, vaultPreview: MutableState<Pair<VaultItemSummary, File>?>) {
        // Dropping the Pair first means the UI no longer holds the preview File when
        // clearVaultPreviewFiles deletes the files.
        setVaultPreview(vaultPreview, value = null)
        clearVaultPreviewFiles(context)
    }

    /**
     * Checks the relay credentials, then connects and refreshes (connectRelayAndRefresh). Cheap
     * input checks run on the calling thread, and the network work is launched in scope.
     */
    internal fun validateRelayCredentials(scope: CoroutineScope, relayUrl: MutableState<String>, relayUsername: MutableState<String>, relayPassword: MutableState<String>, message: MutableState<String>, busy: MutableState<Boolean>, relayAccessToken: MutableState<String>, selectedRelayDeviceId: MutableState<String>, connectionAssistVersion: MutableState<Int>, connectionAssistState: MutableState<SetupCheckState>, context: Context, useRelay: MutableState<Boolean>, relayDevices: MutableState<List<RelayDeviceSummary>>, setupWizardVisible: MutableState<Boolean>, setupWizardCompleted: MutableState<Boolean>, wizardRelayValidated: MutableState<Boolean>, currentTab: MutableState<HomeTab>, baseUrl: MutableState<String>, apiKey: MutableState<String>, galleryFiles: MutableState<List<RemoteFileItem>>, folderPath: MutableState<String>, pairedDevices: MutableState<List<PairedDeviceSummary>>, securityEvents: MutableState<List<SecurityEventSummary>>, trashEntries: MutableState<List<TrashEntrySummary>>, storageSummary: MutableState<StorageSummary?>, diagnosticsReport: MutableState<DiagnosticsReportSummary?>, documentFiles: MutableState<List<RemoteFileItem>>) {
        // requirePassword = false lets this check pass with an empty password.
        // validateAndRegisterRelay uses true for the same three fields.
        val validationMessage = relayCredentialValidationMessage(
            relayUrl = relayUrl.readRelayUrl(),
            username = relayUsername.readRelayUsername(),
            password = relayPassword.readRelayPassword(),
            requirePassword = false
        )
        // A non-null result means the input failed a check. A null result lets the connection
        // proceed.
        if (validationMessage != null) {
            // The failure text goes into message, and busy is left untouched because no work
            // starts.
            message.setMessage(validationMessage)
            // Returning here means no coroutine is launched, so a bad input never reaches the
            // network.
            return
        }
        // The connection and refresh run inside scope, so this function returns before they
        // finish.
        scope.launch {
            // scope is passed in again, so connectRelayAndRefresh can start further coroutines in
            // the same scope. The long argument list is positional, so its order must match that
            // function's parameters exactly.
            connectRelayAndRefresh(
                busy, message, relayAccessToken, selectedRelayDeviceId, scope, connectionAssistVersion, connectionAssistState, relayUrl, relayUsername, relayPassword, context, useRelay, relayDevices, setupWizardVisible, setupWizardCompleted, wizardRelayValidated, currentTab, baseUrl, apiKey, galleryFiles, folderPath, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport, documentFiles
            )
        }
    }

    /**
     * Same input checks as validateRelayCredentials, but the password is required. On success it
     * hands off to relayRegisterAction, which creates the account before connecting.
     */
    internal fun validateAndRegisterRelay(scope: CoroutineScope, relayUrl: MutableState<String>, relayUsername: MutableState<String>, relayPassword: MutableState<String>, message: MutableState<String>, busy: MutableState<Boolean>, relayAccessToken: MutableState<String>, selectedRelayDeviceId: MutableState<String>, connectionAssistVersion: MutableState<Int>, connectionAssistState: MutableState<SetupCheckState>, context: Context, useRelay: MutableState<Boolean>, relayDevices: MutableState<List<RelayDeviceSummary>>, setupWizardVisible: MutableState<Boolean>, setupWizardCompleted: MutableState<Boolean>, wizardRelayValidated: MutableState<Boolean>, currentTab: MutableState<HomeTab>, baseUrl: MutableState<String>, apiKey: MutableState<String>, galleryFiles: MutableState<List<RemoteFileItem>>, folderPath: MutableState<String>, pairedDevices: MutableState<List<PairedDeviceSummary>>, securityEvents: MutableState<List<SecurityEventSummary>>, trashEntries: MutableState<List<TrashEntrySummary>>, storageSummary: MutableState<StorageSummary?>, diagnosticsReport: MutableState<DiagnosticsReportSummary?>, documentFiles: MutableState<List<RemoteFileItem>>) {
        // requirePassword is true here. For example, an empty password that passes
        // validateRelayCredentials is rejected here before any registration.
        val validationMessage = relayCredentialValidationMessage(
            relayUrl = relayUrl.readRelayUrl(),
            username = relayUsername.readRelayUsername(),
            password = relayPassword.readRelayPassword(),
            requirePassword = true
        )
        // As in validateRelayCredentials, a non-null message stops the flow before anything is
        // launched.
        if (validationMessage != null) {
            // Shows the validation text. busy and the relay fields are not changed.
            message.setMessage(validationMessage)
            // An early return means relayRegisterAction is never called with input that failed the
            // checks.
            return
        }
        // Registration runs as a coroutine in the caller's scope, so it is cancelled when that
        // scope is cancelled.
        scope.launch {
            // The arguments are positional and ordered differently from the connectRelayAndRefresh
            // call: the relay URL, username and password come right after busy and message.
            // Reordering either list would silently swap same-typed holders.
            relayRegisterAction(
                busy,
                message,
                relayUrl,
                relayUsername,
                relayPassword,
                relayAccessToken,
                selectedRelayDeviceId,
                scope,
                connectionAssistVersion,
                connectionAssistState,
                context,
                useRelay,
                relayDevices,
                setupWizardVisible,
                setupWizardCompleted,
                wizardRelayValidated,
                currentTab,
                baseUrl,
                apiKey,
                galleryFiles,
                folderPath,
                pairedDevices,
                securityEvents,
                trashEntries,
                storageSummary,
                diagnosticsReport,
                documentFiles
            )
        }
    }

    /**
     * Same permission check and hand-off as startGallerySyncOrRequestPermission. It takes the same
     * parameters, so both must change together.
     */
    internal fun startGallerySyncFromSettings(context: Context, syncPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, scope: CoroutineScope, useRelay: MutableState<Boolean>, relayUrl: MutableState<String>, relayUsername: MutableState<String>, relayPassword: MutableState<String>, baseUrl: MutableState<String>, apiKey: MutableState<String>, message: MutableState<String>, busy: MutableState<Boolean>, connectionAssistVersion: MutableState<Int>, connectionAssistState: MutableState<SetupCheckState>, autoBackupSnapshot: MutableState<AutoBackupSnapshot?>, documentSyncSnapshot: MutableState<DocumentSyncSnapshot?>, connectionHealth: MutableState<ConnectionHealthSnapshot?>, syncCenterSnapshot: MutableState<SyncCenterSnapshot?>, galleryFiles: MutableState<List<RemoteFileItem>>, folderPath: MutableState<String>, selectedRelayDeviceId: MutableState<String>, relayAccessToken: MutableState<String>, relayDevices: MutableState<List<RelayDeviceSummary>>, pairedDevices: MutableState<List<PairedDeviceSummary>>, securityEvents: MutableState<List<SecurityEventSummary>>, trashEntries: MutableState<List<TrashEntrySummary>>, storageSummary: MutableState<StorageSummary?>, diagnosticsReport: MutableState<DiagnosticsReportSummary?>) {
        // Checks only galleryPermission(). The request branch below asks for the
        // mediaReadPermissions() array.
        val permission = galleryPermission()
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            // Runs on the calling thread with the caller's scope and forwards every holder
            // unchanged to galvaVoAppRunGallerySync.
            galvaVoAppRunGallerySync(
                scope = scope,
                useRelay = useRelay,
                relayUrl = relayUrl,
                relayUsername = relayUsername,
                relayPassword = relayPassword,
                baseUrl = baseUrl,
                apiKey = apiKey,
                message = message,
                busy = busy,
                context = context,
                connectionAssistVersion = connectionAssistVersion,
                connectionAssistState = connectionAssistState,
                autoBackupSnapshot = autoBackupSnapshot,
                documentSyncSnapshot = documentSyncSnapshot,
                connectionHealth = connectionHealth,
                syncCenterSnapshot = syncCenterSnapshot,
                galleryFiles = galleryFiles,
                folderPath = folderPath,
                selectedRelayDeviceId = selectedRelayDeviceId,
                relayAccessToken = relayAccessToken,
                relayDevices = relayDevices,
                pairedDevices = pairedDevices,
                securityEvents = securityEvents,
                trashEntries = trashEntries,
                storageSummary = storageSummary,
                diagnosticsReport = diagnosticsReport
            )
        } else {
            // Asks for the permissions and returns. Starting the sync after a grant is left to
            // syncPermissionLauncher's result callback.
            syncPermissionLauncher.launch(mediaReadPermissions())
        }
    }

}
