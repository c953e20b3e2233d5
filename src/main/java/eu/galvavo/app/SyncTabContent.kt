/*
 * Renders the sync settings tab from values and callbacks that the caller supplies. Each control
 * shows a constructor value, and user actions only call back out. A new value appears only after
 * the caller rebuilds the content. The four MutableState fields are the only state the code writes
 * itself: three collapse toggles and one two-step confirmation flag. Nearly every button, switch
 * and toggle is built with enabled = !busy, so one flag locks the tab during an operation. The
 * text fields get no enabled flag here. Content flows top to bottom: intro and toolbar,
 * connection, camera backup, document sync, then the status message and a closing hint.
 */
package eu.galvavo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Holds a snapshot of one render's inputs. Plain values plus paired on* callbacks follow a
 * state-hoisting pattern, while the MutableState parameters are shared with the caller so that
 * expanded panels and the pending confirmation persist across rebuilds.
 */
internal class SyncTabContent(
    private val useRelay: Boolean,
    private val busy: Boolean,
    private val onUseRelayChange: (Boolean) -> Unit,
    private val onScanQr: () -> Unit,
    private val onOpenSetupWizard: () -> Unit,
    private val connectionHealth: ConnectionHealthSnapshot?,
    private val showManualConnectionSettings: MutableState<Boolean>,
    private val relayUrl: String,
    private val onRelayUrlChange: (String) -> Unit,
    private val relayUsername: String,
    private val onRelayUsernameChange: (String) -> Unit,
    private val relayPassword: String,
    private val onRelayPasswordChange: (String) -> Unit,
    private val relayDevices: List<RelayDeviceSummary>,
    private val relayDeviceId: String,
    private val onRelayDeviceChange: (String) -> Unit,
    private val onRemoveRelayDevice: (RelayDeviceSummary) -> Unit,
    private val discoveredServers: List<DiscoveredServer>,
    private val baseUrl: String,
    private val onBaseUrlChange: (String) -> Unit,
    private val apiKey: String,
    private val onApiKeyChange: (String) -> Unit,
    private val folderPath: String,
    private val onFolderPathChange: (String) -> Unit,
    private val autoBackupEnabled: Boolean,
    private val onAutoBackupEnabledChange: (Boolean) -> Unit,
    private val autoBackupReadiness: SetupCheckState,
    private val showBackupOptions: MutableState<Boolean>,
    private val autoBackupWifiOnly: Boolean,
    private val onAutoBackupWifiOnlyChange: (Boolean) -> Unit,
    private val autoBackupChargingOnly: Boolean,
    private val onAutoBackupChargingOnlyChange: (Boolean) -> Unit,
    private val autoBackupBatteryNotLow: Boolean,
    private val onAutoBackupBatteryNotLowChange: (Boolean) -> Unit,
    private val autoBackupSnapshot: AutoBackupSnapshot?,
    private val onRunBackupNow: () -> Unit,
    private val onQueueBackgroundBackup: () -> Unit,
    private val documentSyncEnabled: Boolean,
    private val onDocumentSyncEnabledChange: (Boolean) -> Unit,
    private val documentSyncReadiness: SetupCheckState,
    private val showDocumentOptions: MutableState<Boolean>,
    private val documentSyncWifiOnly: Boolean,
    private val onDocumentSyncWifiOnlyChange: (Boolean) -> Unit,
    private val documentSyncChargingOnly: Boolean,
    private val onDocumentSyncChargingOnlyChange: (Boolean) -> Unit,
    private val documentSyncBatteryNotLow: Boolean,
    private val onDocumentSyncBatteryNotLowChange: (Boolean) -> Unit,
    private val documentSyncSnapshot: DocumentSyncSnapshot?,
    private val onPickDocumentFolder: () -> Unit,
    private val onClearDocumentFolder: () -> Unit,
    private val documentSyncOverwriteRemote: Boolean,
    private val onDocumentSyncOverwriteRemoteChange: (Boolean) -> Unit,
    private val documentSyncDeleteRemote: Boolean,
    private val onDocumentSyncDeleteRemoteChange: (Boolean) -> Unit,
    private val onRunDocumentSyncNow: () -> Unit,
    private val onQueueBackgroundDocumentSync: () -> Unit,
    private val message: String,
    private val onRefreshPairedDevices: () -> Unit,
    private val showAdvancedSettings: MutableState<Boolean>,
    private val onRelayConnect: () -> Unit,
    private val onRelayRegister: () -> Unit,
    private val confirmForgetRelay: MutableState<Boolean>,
    private val onForgetRelaySettings: () -> Unit,
    private val onDiscoverLocal: () -> Unit,
    private val onUseDiscoveredServer: (DiscoveredServer) -> Unit,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The intro text is capped at three lines and ellipsized, and it uses a fixed ARGB color
        // rather than a theme color.
        Text(
            "Günlük kullanım için sadece QR bağlantı, kamera yedeği ve belge senkronu yeterli. Diğer detaylar istersen altta açılır.",
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF64748B),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
        ToolbarActionRow {
            // Uses the same build-then-invoke pattern as this class: the toolbar helper is
            // constructed with its inputs and then invoked with the row lambda's receiver.
            SyncTabToolbarActions(
                busy = busy,
                onRefreshPairedDevices = onRefreshPairedDevices,
                showAdvancedSettings = showAdvancedSettings
            )(this)
        }

        SettingsSectionTitle("Bağlantı", "PC ile eşleşme ve bağlantı yolunu buradan yönet.")
        // Yerel is shown selected exactly when useRelay is false. Clicks only report true or false
        // to onUseRelayChange, so the highlight moves once the caller passes the new value back.
        FlatChoiceRow(
            firstTitle = "Yerel",
            secondTitle = "Uzak",
            firstSelected = !useRelay,
            enabled = !busy,
            onFirst = { onUseRelayChange(false) },
            onSecond = { onUseRelayChange(true) }
        )
        // QR pairing is the primary action and fills the width. Scanning itself happens in the
        // caller's onScanQr.
        PrimaryActionButton(
            onClick = onScanQr,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy
        ) {
            Text("QR tara")
        }
        CompactTextAction("Kurulumu aç", !busy, onClick = onOpenSetupWizard)
        SetupHealthSummaryPanel(connectionHealth)
        // The label reflects the current expansion, and the click writes the shared MutableState
        // directly. That read and write in composition makes Compose redraw with the panel opened
        // or closed.
        CompactTextAction(
            text = if (showManualConnectionSettings.value) "Elle girmeyi gizle" else "Elle gir",
            enabled = !busy,
            onClick = { showManualConnectionSettings.value = !showManualConnectionSettings.value }
        )
        // Manual fields exist only while expanded. The inner branch picks relay or local fields
        // from useRelay, and the subfolder field below is shown in both modes.
        if (showManualConnectionSettings.value) {
            if (useRelay) {
                AppTextField(relayUrl, onRelayUrlChange, "Relay adresi")
                Text(relayAddressHint(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                AppTextField(relayUsername, onRelayUsernameChange, "Relay kullanıcı")
                // PasswordVisualTransformation masks only the on-screen text. The value handed to
                // onRelayPasswordChange is the unmasked input.
                AppTextField(relayPassword, onRelayPasswordChange, "Relay şifre", visual = PasswordVisualTransformation())
                Text(
                    "Yeni relay hesabı için en az 15 karakterlik uzun bir parola cümlesi kullan. QR ile bağlanırsan bu alan otomatik dolar.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // With a device list, the picker and the free-text field are bound to the same
                // relayDeviceId and onRelayDeviceChange. Picking from the list and typing
                // therefore edit one value, and the field shows whatever was picked.
                if (relayDevices.isNotEmpty()) {
                    RelayDevicePicker(relayDevices, relayDeviceId, onRelayDeviceChange, onRemoveRelayDevice, busy)
                    AppTextField(relayDeviceId, onRelayDeviceChange, "Seçilen cihaz ID")
                    Text(
                        "Gerekirse listeden seç veya cihaz ID'yi elle gir.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    // With an empty device list, only the free-text ID field is offered. The hint
                    // below names the default ID the PC side is expected to use.
                    AppTextField(relayDeviceId, onRelayDeviceChange, "Cihaz ID")
                    Text(
                        "Relay'de cihaz yoksa PC tarafında açık beklenen varsayılan kimlik: Ornek-PC",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // SpaceBetween pins Bağlan to the start and Hesap oluştur to the end of the row.
                // Both call back without reading the fields here, so the caller must use its own
                // current values.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PrimaryActionButton(onRelayConnect, enabled = !busy) {
                        Text("Bağlan")
                    }
                    CompactTextAction("Hesap oluştur", !busy, onClick = onRelayRegister)
                }
                Text(
                    "İlk kullanımda yeni hesap oluştur, sonra kendi cihaz ID'ni telefona bağlamak için bağlan.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Relay credentials are only wiped after a second, explicit confirmation.
                if (confirmForgetRelay.value) {
                    // The warning uses a SetupCheckState built in place with Warning status rather
                    // than one passed in. Its text lists what the forget action removes and what
                    // it keeps.
                    StatusLine(
                        "Güvenli çıkış",
                        SetupCheckState(
                            SetupCheckStatus.Warning,
                            "Uzak bağlantı bilgileri temizlensin mi?",
                            "Relay URL, kullanıcı, şifre, cihaz ID ve geçici token bu telefondan kaldırılacak. PC ve relay hesabı silinmez."
                        )
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CompactTextAction("Vazgeç", !busy, onClick = { confirmForgetRelay.value = false })
                        // The flag is cleared before onForgetRelaySettings runs, so the
                        // confirmation is closed the next time this branch renders.
                        CompactTextAction("Temizle", !busy, onClick = {
                            confirmForgetRelay.value = false
                            onForgetRelaySettings()
                        })
                    }
                } else {
                    // The first click only arms the confirmation, and no settings change yet.
                    CompactTextAction("Bilgileri temizle", !busy, onClick = { confirmForgetRelay.value = true })
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Discovery is started by the caller. Any servers found arrive later as
                    // discoveredServers on a rebuilt instance.
                    CompactTextAction("PC'yi ara", !busy, onClick = onDiscoverLocal)
                }
                // The found-devices list is hidden while discoveredServers is empty. Each entry is
                // a full-width action labeled deviceName, " - ", then baseUrl, and a click passes
                // that whole server object to onUseDiscoveredServer.
                if (discoveredServers.isNotEmpty()) {
                    Text("Bulunan cihazlar", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    discoveredServers.forEach { server ->
                        CompactTextAction(
                            text = "${server.deviceName} - ${server.baseUrl}",
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = { onUseDiscoveredServer(server) }
                        )
                    }
                }
                // The address and API key fields stay visible in local mode whether or not
                // anything was discovered, so a server can always be entered by hand. The key is
                // masked on screen like the relay password.
                AppTextField(baseUrl, onBaseUrlChange, "Sunucu adresi")
                AppTextField(apiKey, onApiKeyChange, "API anahtarı", visual = PasswordVisualTransformation())
            }
            // This field is outside the relay/local branch, so one subfolder value applies to both
            // connection modes.
            AppTextField(folderPath, onFolderPathChange, "Alt klasör")
            Text(
                "Boş bırakırsan varsayılan GalvaVo klasörü kullanılır.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        SettingsSectionTitle("Kamera yedeği", "Yeni fotoğraflar arka planda PC'ye akar.")
        // The positional arguments give title, subtitle, checked state, enabled = !busy, a fixed
        // true, and the change callback.
        SettingsSwitchLine(
            "Otomatik kamera yedeği",
            "15 dakikada bir yeni fotoğrafları arka planda PC'ye yollar.",
            autoBackupEnabled,
            !busy,
            true,
            onAutoBackupEnabledChange
        )
        // Shows the caller-computed readiness for camera backup beside the switch, whether or not
        // the options panel is open.
        StatusLine("Kamera", autoBackupReadiness)
        // Works like the manual-settings toggle but drives its own showBackupOptions state, so
        // each panel opens independently.
        CompactTextAction(
            text = if (showBackupOptions.value) "Yedekleme ayarlarını gizle" else "Yedekleme ayarları",
            enabled = !busy,
            onClick = { showBackupOptions.value = !showBackupOptions.value }
        )
        if (showBackupOptions.value) {
            SettingsSwitchLine(
                title = "Sadece Wi-Fi'de yedekle",
                sub = "Mobil veriyi kullanmaz; uygun ağ gelince devam eder.",
                checked = autoBackupWifiOnly,
                enabled = !busy,
                onChange = onAutoBackupWifiOnlyChange
            )
            SettingsSwitchLine(
                title = "Sadece şarjdayken yedekle",
                sub = "Büyük yedekler pili zorlamasın; şarj gelince başlar.",
                checked = autoBackupChargingOnly,
                enabled = !busy,
                onChange = onAutoBackupChargingOnlyChange
            )
            SettingsSwitchLine(
                title = "Pil düşükken bekle",
                sub = "Düşük pilde başlamaz; telefon toparlanınca devam eder.",
                checked = autoBackupBatteryNotLow,
                enabled = !busy,
                onChange = onAutoBackupBatteryNotLowChange
            )
            // A null autoBackupSnapshot falls through the Elvis operator to the placeholder text,
            // as does a null lastSummary. The same applies to the last-run line below.
            Text("Son sonuç: ${autoBackupSnapshot?.lastSummary ?: "Henüz yok"}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("Son çalışma: ${autoBackupSnapshot?.formattedLastRun() ?: "Henüz çalışmadı"}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The primary button runs the backup right away through onRunBackupNow. The secondary
            // button hands it to onQueueBackgroundBackup, and both are disabled while busy.
            ActionRow(
                "Şimdi test et",
                "Arka plana al",
                !busy,
                onPrimary = onRunBackupNow,
                onSecondary = onQueueBackgroundBackup
            )
        }

        // The 4.dp spacer is the only extra gap between sections.
        Spacer(Modifier.height(4.dp))
        SettingsSectionTitle("Belge senkronu", "Telefon klasörlerini Dosyalar bölümüne taşır.")
        SettingsSwitchLine(
            "Belge klasörü senkronu",
            "Seçtiğin telefon klasörünü Dosyalar altına yollar.",
            documentSyncEnabled,
            !busy,
            true,
            onDocumentSyncEnabledChange
        )
        // Document readiness is reported separately from camera readiness, so one feature can be
        // ready while the other is not.
        StatusLine("Belge", documentSyncReadiness)
        CompactTextAction(
            text = if (showDocumentOptions.value) "Senkron ayarlarını gizle" else "Senkron ayarları",
            enabled = !busy,
            onClick = { showDocumentOptions.value = !showDocumentOptions.value }
        )
        if (showDocumentOptions.value) {
            SettingsSwitchLine(
                title = "Belge senkronu sadece Wi-Fi",
                sub = "Büyük klasörler mobil veride başlamaz; Wi-Fi gelince devam eder.",
                checked = documentSyncWifiOnly,
                enabled = !busy,
                onChange = onDocumentSyncWifiOnlyChange
            )
            SettingsSwitchLine(
                title = "Belge senkronu şarjdayken",
                sub = "Büyük klasörler arka planda pili zorlamadan çalışır.",
                checked = documentSyncChargingOnly,
                enabled = !busy,
                onChange = onDocumentSyncChargingOnlyChange
            )
            SettingsSwitchLine(
                title = "Belge senkronu pil koruma",
                sub = "Düşük pilde bekler; telefon daha stabil kalır.",
                checked = documentSyncBatteryNotLow,
                enabled = !busy,
                onChange = onDocumentSyncBatteryNotLowChange
            )
            // A null snapshot makes the safe call yield null, and null == true is false, so the
            // "no folder" text shows. On the true branch the snapshot is a stable private val and
            // is smart-cast to non-null. A blank treeLabel falls back to the generic label through
            // ifBlank.
            Text(
                if (documentSyncSnapshot?.hasFolder() == true) "Seçili klasör: ${documentSyncSnapshot.treeLabel.ifBlank { "Seçilen klasör" }}" else "Henüz belge klasörü seçilmedi.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The fourth argument is !busy && hasFolder(), so Temizle is disabled when no folder
            // is chosen or the snapshot is null, while Klasör seç needs only !busy.
            ActionRow(
                "Klasör seç",
                "Temizle",
                !busy,
                !busy && documentSyncSnapshot?.hasFolder() == true,
                onPickDocumentFolder,
                onClearDocumentFolder
            )
            // This only reports the overwrite preference. How existing remote files are handled is
            // decided by the caller's sync code.
            SettingsSwitchLine(
                title = "Uzak dosyayı güncelle",
                sub = "Aynı yolda dosya varsa PC kopyasının üstüne yazar.",
                checked = documentSyncOverwriteRemote,
                enabled = !busy,
                onChange = onDocumentSyncOverwriteRemoteChange
            )
            // Like the overwrite switch, this only forwards the delete preference through its
            // callback.
            SettingsSwitchLine(
                title = "Yalnız uzakta kalanları sil",
                sub = "Telefonda artık olmayanları siler. Limit 20.",
                checked = documentSyncDeleteRemote,
                enabled = !busy,
                onChange = onDocumentSyncDeleteRemoteChange
            )
            Text("Son belge senkronu: ${documentSyncSnapshot?.lastSummary ?: "Henüz yok"}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("Son çalışma: ${documentSyncSnapshot?.formattedLastRun() ?: "Henüz çalışmadı"}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Mirrors the camera backup pair: an immediate run or a queued background run, each
            // through its own callback.
            ActionRow(
                "Belgeleri senkronla",
                "Arka plana al",
                !busy,
                onPrimary = onRunDocumentSyncNow,
                onSecondary = onQueueBackgroundDocumentSync
            )
        }

        // isNotBlank hides an empty or whitespace-only message, so the caller clears the line by
        // passing a blank string.
        if (message.isNotBlank()) {
            Text(
                message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // This static hint is always shown last, whatever the connection mode or panel state.
        Text(
            "Fotoğraflar ve Dosyalar içinde sayfayı aşağı çekerek yenileyebilirsin.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
