package eu.galvavo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import eu.galvavo.app.ui.theme.CloudBlue
import eu.galvavo.app.ui.theme.CloudIce
import eu.galvavo.app.ui.theme.CloudMist
import eu.galvavo.app.ui.theme.CloudSky
import eu.galvavo.app.ui.theme.CloudSlate
import eu.galvavo.app.ui.theme.CloudSurface

internal fun appBackgroundBrush(): Brush = Brush.verticalGradient(listOf(CloudSky, CloudIce))

internal fun HomeTab.label(): String = when (this) {
    HomeTab.Gallery -> "Fotoğraflar"
    HomeTab.Documents -> "Dosyalar"
    HomeTab.Vault -> "Vault"
    HomeTab.Offline -> "Cihazda"
    HomeTab.Sync -> "Senkron"
}

/**
 * First-start screen: pick local or relay, pair by QR (local also offers the LAN search) and see
 * each side's connection check. Finishing is driven by the checks; "Elle kur" leaves for the fields of
 * the Sync tab.
 */
@Composable
internal fun SetupWizard(
    mode: SetupMode,
    onModeChange: (SetupMode) -> Unit,
    onScanQr: () -> Unit,
    onDiscoverLocal: () -> Unit,
    localValidated: Boolean,
    localCheck: SetupCheckState,
    relayValidated: Boolean,
    relayCheck: SetupCheckState,
    busy: Boolean,
    message: String,
    onManualSetup: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("GalvaVo kurulumu", style = MaterialTheme.typography.titleLarge, color = CloudSlate)
        Text(
            "PC'deki GalvaVo ekranındaki QR kodu tara. Aynı Wi-Fi'deysen Yerel, dışarıdan bağlanacaksan Uzak seç.",
            style = MaterialTheme.typography.bodyMedium,
            color = CloudMist,
        )
        AppCard {
            FlatChoiceRow(
                firstTitle = "Yerel",
                secondTitle = "Uzak",
                firstSelected = mode == SetupMode.Local,
                enabled = !busy,
                onFirst = { onModeChange(SetupMode.Local) },
                onSecond = { onModeChange(SetupMode.Relay) },
            )
            PrimaryActionButton(onScanQr, Modifier.fillMaxWidth(), enabled = !busy) {
                Text("QR tara")
            }
            if (mode == SetupMode.Local) {
                CompactTextAction("PC'yi bul", !busy, Modifier.fillMaxWidth(), onClick = onDiscoverLocal)
                CompactTextAction("Elle kur", !busy, Modifier.fillMaxWidth(), onClick = onManualSetup)
                StatusLine("Yerel bağlantı", localCheck)
                if (localValidated) Text("Yerel bağlantı doğrulandı.", color = setupCheckColor(SetupCheckStatus.Success))
            } else {
                CompactTextAction("Elle kur", !busy, Modifier.fillMaxWidth(), onClick = onManualSetup)
                StatusLine("Relay bağlantı", relayCheck)
                if (relayValidated) Text("Relay bağlantı doğrulandı.", color = setupCheckColor(SetupCheckStatus.Success))
            }
        }
        BusyMessage(busy, message)
    }
}

@Composable
private fun BusyMessage(busy: Boolean, message: String) {
    if (!busy && message.isBlank()) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(message, style = MaterialTheme.typography.bodySmall, color = CloudMist, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun AppHeader(
    tab: HomeTab,
    useRelay: Boolean,
    busy: Boolean,
    message: String,
    connectionAssist: SetupCheckState?,
    photoCount: Int,
    documentCount: Int,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tab.label(), style = MaterialTheme.typography.titleLarge, color = CloudSlate, modifier = Modifier.weight(1f))
            Text(
                if (useRelay) "Uzak" else "Yerel",
                modifier = Modifier
                    .background(CloudSky, RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                style = MaterialTheme.typography.labelMedium,
                color = CloudBlue,
            )
        }
        Text("$photoCount fotoğraf · $documentCount dosya", style = MaterialTheme.typography.bodySmall, color = CloudMist)
        if (connectionAssist != null && connectionAssist.status != SetupCheckStatus.Idle) {
            StatusLine("Bağlantı", connectionAssist)
        }
        BusyMessage(busy, message)
    }
}

@Composable
internal fun HomeTabBar(selected: HomeTab, onSelect: (HomeTab) -> Unit) {
    Surface(shape = RoundedCornerShape(20.dp), color = CloudSurface, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(4.dp)) {
            HomeTab.entries.forEach { tab ->
                TextButton(onClick = { onSelect(tab) }, modifier = Modifier.weight(1f), contentPadding = PaddingValues(2.dp)) {
                    Text(
                        tab.label(),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = if (tab == selected) FontWeight.Bold else FontWeight.Normal,
                        color = if (tab == selected) CloudBlue else CloudMist,
                    )
                }
            }
        }
    }
}

/** Opaque cover that swallows taps, so nothing under it can be used until onUnlock succeeds. */
@Composable
internal fun AppLockOverlay(onUnlock: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackgroundBrush())
            .clickable(interactionSource = null, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        AppCard(Modifier.padding(24.dp)) {
            Text("Uygulama kilitli", style = MaterialTheme.typography.titleLarge, color = CloudSlate)
            Text("Devam etmek için cihaz kilidini doğrula.", style = MaterialTheme.typography.bodyMedium, color = CloudMist)
            PrimaryActionButton(onUnlock, Modifier.fillMaxWidth()) {
                Text("Kilidi aç")
            }
        }
    }
}
