/*
 * Draws the vault screen from a status summary, an item list and an optional preview, and chooses
 * one of four bodies by status: unknown, not configured, locked or open. Every button is disabled
 * while busy, except the two in the preview. The three forms keep their typed text in remembered
 * state and hand it to the matching callback. VaultTab decides which form appears, with which
 * title, label and callback. A preview, when present, is drawn over the list in the same Box and
 * takes the whole tab.
 */
package eu.galvavo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File

/**
 * Vault tab: state, the set-up / unlock / recover forms, the item list of an open vault and the
 * preview of one item. All work goes through the callbacks; the forms only hold what is typed.
 */
@Composable
internal fun VaultTab(
    status: VaultStatusSummary?,
    items: List<VaultItemSummary>,
    preview: Pair<VaultItemSummary, File>?,
    busy: Boolean,
    message: String,
    onRefresh: () -> Unit,
    onSetup: (String, List<Pair<String, String>>) -> Unit,
    onUnlock: (String) -> Unit,
    onRecover: (List<String>) -> Unit,
    onChangePassphrase: (String) -> Unit,
    onLock: () -> Unit,
    onUpload: () -> Unit,
    onPreview: (VaultItemSummary) -> Unit,
    onDownload: (VaultItemSummary) -> Unit,
    onClosePreview: () -> Unit,
    onDelete: (VaultItemSummary) -> Unit,
) {
    // Keyed on Unit, so onRefresh runs once each time VaultTab enters composition, not on every
    // recomposition; leaving the tab and coming back runs it again.
    LaunchedEffect(Unit) { onRefresh() }
    // True only when the status is known, configured and unlocked. For example, configured = true
    // and locked = true gives false, so the toolbar shows only Yenile and the meta text stays
    // empty.
    val open = status != null && status.configured && !status.locked
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The toolbar is the first lazy item, so it scrolls away with the list instead of
            // staying pinned.
            item {
                ContentToolbar(
                    title = "Vault",
                    subtitle = when {
                        // The branches are checked in order, so the null case comes first and
                        // status.configured is never read on null; the body's when below uses the
                        // same order.
                        status == null -> "Durum bilinmiyor"
                        !status.configured -> "Kurulu değil"
                        status.locked -> "Kilitli"
                        else -> "Açık"
                    },
                    meta = if (open) "${items.size} öğe" else "",
                ) {
                    // Yenile sits outside the open check, so a status that failed to load (status
                    // null, not busy) can still be fetched again.
                    ToolbarActionRow {
                        if (open) {
                            CompactTextAction("Ekle", !busy, onClick = onUpload)
                            CompactTextAction("Kilitle", !busy, onClick = onLock)
                        }
                        CompactTextAction("Yenile", !busy, onClick = onRefresh)
                    }
                }
            }
            when {
                // With no status, busy tells a load in progress from a failed one; message is
                // passed through as the second line in both cases.
                status == null -> item { EmptyDeviceFilesState(if (busy) "Vault durumu yükleniyor" else "Vault durumu alınamadı", message) }
                !status.configured -> item { VaultSetupForm(busy, onSetup) }
                status.locked -> {
                    item { VaultPassphraseForm("Vault kilitli", "Vault şifresi", "Aç", busy, onUnlock) }
                    // The recovery form is added only when the status carries questions; with an
                    // empty list, unlocking works by passphrase alone.
                    if (status.recoveryQuestions.isNotEmpty()) item { VaultRecoverForm(status.recoveryQuestions, busy, onRecover) }
                }
                else -> {
                    // In the open state the same passphrase form is reused, but its text goes to
                    // onChangePassphrase as the new passphrase.
                    item { VaultPassphraseForm("Şifreyi değiştir", "Yeni Vault şifresi", "Değiştir", busy, onChangePassphrase) }
                    // The empty notice is added below the change form, which an open vault always
                    // shows.
                    if (items.isEmpty()) item { EmptyDeviceFilesState("Vault boş", "Ekle ile telefondan dosya koyabilirsin.") }
                    // Keying by id ties each row's composition to its item as the list changes;
                    // LazyColumn rejects duplicate keys, so ids must be unique within items.
                    items(items, key = { it.id }) { item ->
                        AppCard {
                            Text(item.name, style = MaterialTheme.typography.titleMedium)
                            Text(
                                "${item.contentType} / ${formatBytes(item.size)} / ${item.addedAtUtc}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            ToolbarActionRow {
                                CompactTextAction("Önizle", !busy, onClick = { onPreview(item) })
                                // Kaydet here and Kaydet in the preview both call the same
                                // onDownload with the item.
                                CompactTextAction("Kaydet", !busy, onClick = { onDownload(item) })
                                CompactTextAction("Sil", !busy, onClick = { onDelete(item) })
                            }
                        }
                    }
                }
            }
        }
        // Drawn after the LazyColumn inside the Box, so it lies on top of the list rather than
        // replacing it.
        if (preview != null) VaultPreview(preview.first, preview.second, onDownload, onClosePreview)
    }
}

/**
 * Starts with one empty question/answer pair; Soru ekle appends another empty pair, and that
 * disables Kur until the new pair is filled in. Kur needs a non-blank passphrase and both halves
 * of every pair non-blank. On submit, only the questions are trimmed; the passphrase and the
 * answers go out exactly as typed.
 */
@Composable
private fun VaultSetupForm(busy: Boolean, onSetup: (String, List<Pair<String, String>>) -> Unit) {
    // Remembered without keys, so the typed text survives recomposition but is lost when the form
    // leaves composition.
    val passphrase = remember { mutableStateOf("") }
    // A snapshot list, so replacing one element by index recomposes the fields that read it.
    val pairs = remember { mutableStateListOf("" to "") }
    AppCard {
        SettingsSectionTitle("Vault kur", "Şifre ve unutursanız erişimi açacak kurtarma soruları.")
        AppTextField(passphrase.value, { passphrase.value = it }, "Vault şifresi", visual = PasswordVisualTransformation())
        // Pair is immutable, so each edit writes a whole new Pair at its index that keeps the
        // other half; the labels count from 1 (index 0 shows "Kurtarma sorusu 1").
        pairs.forEachIndexed { index, (question, answer) ->
            AppTextField(question, { pairs[index] = it to pairs[index].second }, "Kurtarma sorusu ${index + 1}")
            AppTextField(answer, { pairs[index] = pairs[index].first to it }, "Cevap ${index + 1}")
        }
        ActionRow(
            primary = "Kur",
            secondary = "Soru ekle",
            enabled = !busy && passphrase.value.isNotBlank() && pairs.all { it.first.isNotBlank() && it.second.isNotBlank() },
            secondaryEnabled = !busy,
            onPrimary = { onSetup(passphrase.value, pairs.map { it.first.trim() to it.second }) },
            onSecondary = { pairs.add("" to "") },
        )
    }
}

/**
 * Serves both unlock and change-passphrase; only the texts and the callback differ. The field is
 * not cleared after submit.
 */
@Composable
private fun VaultPassphraseForm(title: String, label: String, action: String, busy: Boolean, onSubmit: (String) -> Unit) {
    val passphrase = remember { mutableStateOf("") }
    AppCard {
        SettingsSectionTitle(title, "")
        AppTextField(passphrase.value, { passphrase.value = it }, label, visual = PasswordVisualTransformation())
        // Whitespace-only text such as "   " keeps the button disabled, but non-blank text is sent
        // untrimmed, spaces included.
        PrimaryActionButton(onClick = { onSubmit(passphrase.value) }, enabled = !busy && passphrase.value.isNotBlank()) {
            Text(action)
        }
    }
}

/**
 * Keeps one answer per question, in the same order as the questions.
 */
@Composable
private fun VaultRecoverForm(questions: List<String>, busy: Boolean, onRecover: (List<String>) -> Unit) {
    // Keyed on questions, so a new question list rebuilds the answers with a matching size and
    // answers[index] stays in range. For example, three questions give ["", "", ""].
    val answers = remember(questions) { mutableStateListOf(*Array(questions.size) { "" }) }
    AppCard {
        SettingsSectionTitle("Şifremi unuttum", "Kurtarma sorularını cevapla, sonra yeni şifre belirle.")
        questions.forEachIndexed { index, question ->
            AppTextField(answers[index], { answers[index] = it }, question)
        }
        // toList copies the snapshot list, so onRecover gets a plain list of answers in question
        // order; every answer must be non-blank first.
        PrimaryActionButton(onClick = { onRecover(answers.toList()) }, enabled = !busy && answers.all { it.isNotBlank() }) {
            Text("Kurtar")
        }
    }
}

/** Full-tab preview of the private copy: images through coil, text as text, anything else as its details. */
@Composable
private fun VaultPreview(item: VaultItemSummary, file: File, onDownload: (VaultItemSummary) -> Unit, onClose: () -> Unit) {
    // The surface background hides the list that lies under the preview in the parent Box.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            // Takes the taps, so the list under the preview can't be reached through it.
            .clickable(interactionSource = null, indication = null) {}
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // These actions ignore busy and stay enabled at all times.
        ContentToolbar(title = item.name, subtitle = item.contentType, meta = formatBytes(item.size)) {
            ToolbarActionRow {
                CompactTextAction("Kaydet", true, onClick = { onDownload(item) })
                CompactTextAction("Kapat", true, onClick = onClose)
            }
        }
        when {
            // Chosen by MIME prefix: "image/png" goes to the image branch and "text/plain" to the
            // text branch; any other type falls to the notice.
            item.contentType.startsWith("image/") ->
                AsyncImage(model = file, contentDescription = item.name, modifier = Modifier.fillMaxWidth())
            item.contentType.startsWith("text/") ->
                Text(
                    remember(file) { runCatching { file.readText() }.getOrDefault("") },
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodySmall,
                )
            else -> Text("Bu dosya türü için önizleme yok; Kaydet ile telefona alabilirsin.")
        }
    }
}
