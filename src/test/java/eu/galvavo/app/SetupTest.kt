/*
 * Drives setup, pairing, relay and connection flows through MainActivity's Compose UI, or through
 * the top-level handlers, against a StandIn server. Each UI test seeds galvavo_preferences,
 * launches MainActivity with ActivityScenario and steps through it with tap and waitFor. It then
 * polls preferences or the server's state command for the saved result. Handler tests build a
 * Holders instance, pass its state holders to handleScannedPairingText or runRelayUiAction, and
 * read back what changed. The rest are pure checks of QR parsing, relay credential validation and
 * connection health persistence.
 */
package eu.galvavo.app

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Setup, pairing, relay and connection (J2-J6, J46) against the stand-in, plus the rules they rest on.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class SetupTest {
    /**
     * An empty compose rule attaches to whatever activity ActivityScenario launches, so each test
     * can seed preferences before it starts MainActivity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Tests write this file before launch and poll it afterwards, so its name and keys must match
     * the ones the app uses.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("galvavo_preferences", Context.MODE_PRIVATE)
    private var standIn: StandIn? = null

    @Before
    fun start() {
        // WorkManager needs test initialization before the app or its helpers can enqueue work
        // under Robolectric.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    @After
    fun stop() {
        standIn?.stop()
    }

    // The discovery probe has short timeouts, so the stand-in answers one request first.
    private fun server() = StandIn.start().also { standIn = it; java.net.URL(it.baseUrl + "/api/pairing").readText() }

    /**
     * Polls for up to 15 seconds for any node whose text contains the given text, and fails with a
     * timeout if none appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    // Buttons are disabled while busy (the progress indicator shows), so a tap waits for it to end.
    private fun tap(text: String) {
        waitFor(text)
        // The progress check uses no text, so any busy indicator anywhere blocks the tap. hasText
        // here matches the whole text, unlike the substring match in waitFor.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        // performScrollTo throws for a node outside a scrollable container, so its failure is
        // ignored. onNodeWithText requires exactly one match, so a label that appears twice makes
        // the tap throw.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /**
     * prefs.all returns boxed values, so value must have the stored type: a Boolean for flags, a
     * String for text.
     */
    private fun waitForPref(key: String, value: Any) = compose.waitUntil(15_000) { prefs.all[key] == value }

    /** GalvaVoApp's holders that the after-scan code is handed, as GalvaVoApp makes them. */
    private inner class Holders {
        /**
         * An inner class, so scan can pass the test's context. One idle SetupCheckState is the
         * start value for assist and for both checks.
         */
        val idle = SetupCheckState(SetupCheckStatus.Idle, "", "")
        val busy = mutableStateOf(false); val message = mutableStateOf(""); val setupMode = mutableStateOf(SetupMode.Local)
        val useRelay = mutableStateOf(false); val baseUrl = mutableStateOf(""); val apiKey = mutableStateOf("")
        val folderPath = mutableStateOf(""); val relayUrl = mutableStateOf(""); val relayUsername = mutableStateOf("")
        val relayPassword = mutableStateOf(""); val deviceId = mutableStateOf(""); val token = mutableStateOf("")
        val relayDevices = mutableStateOf(emptyList<RelayDeviceSummary>()); val assistVersion = mutableStateOf(0)
        val assist = mutableStateOf(idle); val visible = mutableStateOf(true); val completed = mutableStateOf(false)
        val localValidated = mutableStateOf(false); val relayValidated = mutableStateOf(false)
        val localCheck = mutableStateOf(idle); val relayCheck = mutableStateOf(idle)
        val photos = mutableStateOf(emptyList<RemoteFileItem>()); val documents = mutableStateOf(emptyList<RemoteFileItem>())
        val health = mutableStateOf<ConnectionHealthSnapshot?>(null)
        val backup = mutableStateOf<AutoBackupSnapshot?>(null); val docSync = mutableStateOf<DocumentSyncSnapshot?>(null)
        val center = mutableStateOf<SyncCenterSnapshot?>(null)
        val paired = mutableStateOf(emptyList<PairedDeviceSummary>()); val events = mutableStateOf(emptyList<SecurityEventSummary>())
        val trash = mutableStateOf(emptyList<TrashEntrySummary>()); val storage = mutableStateOf<StorageSummary?>(null)
        val diagnostics = mutableStateOf<DiagnosticsReportSummary?>(null); val tab = mutableStateOf(HomeTab.Sync)

        /**
         * Arguments follow handleScannedPairingText's parameter order; the tests then read these
         * holders to see what a scan changed.
         */
        fun scan(text: String, scope: CoroutineScope) = handleScannedPairingText(
            text, scope, context, busy, message, setupMode, useRelay, baseUrl, apiKey, folderPath, relayUrl,
            relayUsername, relayPassword, deviceId, token, relayDevices, assistVersion, assist, visible, completed,
            localValidated, relayValidated, localCheck, relayCheck, photos, documents, health, backup, docSync, center,
            paired, events, trash, storage, diagnostics, tab,
        )
    }

    @Test
    fun j2_setUpByHandFromTheWizardChecksSavesAndLeavesIt() {
        // Manual path: type the address, key and a subfolder that does not exist on the server,
        // then run the PC search and pick the entry it found.
        val s = server()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Elle kur")
            tap("Elle gir")
            compose.onNodeWithText("Sunucu adresi").performScrollTo().performTextInput(s.baseUrl)
            compose.onNodeWithText("API anahtarı").performScrollTo().performTextInput(s.apiKey)
            compose.onNodeWithText("Alt klasör").performScrollTo().performTextInput("YokBoyle")
            tap("PC'yi ara")
            tap("GalvaVo PC - ${s.baseUrl}")
            // The local check lists the folder: a missing one leaves setup open with its error.
            waitFor("Klasor bulunamadi: YokBoyle")
            // The failed check must not mark the wizard complete.
            assertFalse(prefs.getBoolean("setup_wizard_completed", false))
            // The subfolder field is found by the text typed into it; clearing it lets the
            // repeated check pass.
            compose.onNodeWithText("YokBoyle").performScrollTo().performTextClearance()
            tap("PC'yi ara")
            tap("GalvaVo PC - ${s.baseUrl}")
            waitForPref("setup_wizard_completed", true)
            assertEquals(s.baseUrl, prefs.getString("base_url", null))
            assertEquals(s.apiKey, prefs.getString("api_key", null))
            // The wizard title no longer showing confirms the wizard closed after saving.
            assertTrue(compose.onAllNodesWithText("GalvaVo kurulumu").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun j3_j46_wizardFindsThePcOnThePhonesNetworkUsesItAndThePcKnowsThisPhone() {
        val s = server()
        // The phone is 127.0.0.1/24; the saved address has the stand-in's port on another host of that network.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("127.0.0.1/24")) })
        prefs.edit().putString("base_url", s.baseUrl.replace("127.0.0.1", "127.0.0.9")).putString("api_key", s.apiKey).commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("PC'yi bul")
            waitForPref("setup_wizard_completed", true)
            assertEquals(s.baseUrl, prefs.getString("base_url", null))
            // The phone registers itself with the PC beside the wizard's completion, not before it.
            compose.waitUntil(15_000) { s.command("state").let { it.contains(loadClientId(context)) && it.contains(androidDeviceName()) } }
            tap("Senkron")
            // The Sync tab's health line confirms the found address is used for the connection
            // afterwards.
            waitFor("Yerel bağlantı sağlıklı")
        }
    }

    @Test
    fun j4_localQrIsClaimedSavedAndRegisteredAndTheWizardCompletes() {
        val s = server()
        // Identity is configured first, so the state check below can look for the id the claim
        // sent.
        GalvaVoRepository.configureClientIdentity(context)
        val h = Holders()
        // Passing runBlocking's own scope means any coroutine the scan launches finishes before
        // runBlocking returns and the holders are read.
        runBlocking { h.scan(s.qr, this) }
        assertEquals(s.apiKey, h.apiKey.value)
        assertEquals(s.apiKey, loadConnectionSettings(context).apiKey)
        assertTrue(h.completed.value && prefs.getBoolean("setup_wizard_completed", false))
        assertEquals(SetupCheckStatus.Success, h.localCheck.value.status)
        assertFalse(h.busy.value)
        assertTrue(s.command("state").contains(loadClientId(context)))
        // The token works once: a second scan fails with the PC's message and leaves busy off.
        runBlocking { h.scan(s.qr, this) }
        assertFalse(h.localValidated.value || h.busy.value)
    }

    @Test
    fun j4_claimOutsideTheWizardRegistersThePairingAndClearsBusy() {
        val s = server()
        // The wizard is hidden and already completed. The claim should still register the phone,
        // switch to the Gallery tab and fill the paired list.
        val h = Holders().apply { visible.value = false; completed.value = true }
        runBlocking { h.scan(s.qr, this) }
        assertFalse(h.busy.value)
        assertEquals(HomeTab.Gallery, h.tab.value)
        assertTrue(h.paired.value.isNotEmpty())
    }

    @Test
    fun j4_relayQrFillsSavesAndTestsTheRelaySettings() {
        val s = server()
        // The account is created and a file is placed in camera-roll, so the test can check that
        // the scan logged in and loaded the photo list.
        runBlocking { GalvaVoRepository.relayRegister(s.baseUrl, "qr-user", "a long relay pass phrase") }
        java.io.File(s.dataDir, "camera-roll/beach.jpg").writeBytes(ByteArray(64))
        // The relay URL here is the server's plain-http loopback address, which the relay URL
        // rules accept for a local host.
        val qr = """{"type":"personalcloud-relay","relayUrl":"${s.baseUrl}","username":"qr-user","password":"a long relay pass phrase","deviceId":"${s.deviceId}"}"""
        val h = Holders()
        runBlocking { h.scan(qr, this) }
        assertTrue(h.useRelay.value && h.relayValidated.value && h.completed.value)
        assertEquals(listOf("beach.jpg"), h.photos.value.map { it.name })
        // The saved relay settings must equal the QR's fields with the relay switch on.
        assertEquals(RelayUiSettings(true, s.baseUrl, "qr-user", "a long relay pass phrase", s.deviceId), loadRelayUiSettings(context))
        assertEquals("relay", h.health.value?.mode)
    }

    @Test
    fun j5_relayAccountConnectRemoveAndForget() {
        val s = server()
        java.io.File(s.dataDir, "camera-roll/beach.jpg").writeBytes(ByteArray(64))
        // Relay mode and a completed wizard are preset, so the app opens on its main screen with
        // the relay URL filled but no credentials.
        prefs.edit().putBoolean("use_relay", true).putString("relay_url", s.baseUrl)
            .putBoolean("setup_wizard_completed", true).commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Senkron")
            tap("Elle gir")
            compose.onNodeWithText("Relay kullanıcı").performScrollTo().performTextInput("phone-user")
            compose.onNodeWithText("Relay şifre").performScrollTo().performTextInput("a long relay pass phrase")
            tap("Hesap oluştur")
            // Creating the account is expected to select the server's only device and save its id.
            waitForPref("relay_device_id", s.deviceId)
            // Connecting claims the PC for this account: another account no longer sees it; removing frees it.
            val other = runBlocking { GalvaVoRepository.relayRegister(s.baseUrl, "other-user", "another long pass phrase") }
            // Each call logs in as the second account and asks the server whether that account can
            // see any device.
            fun otherSees() = runBlocking { GalvaVoRepository.fetchRelayDevices(s.baseUrl, other) }.isNotEmpty()
            tap("Bağlan")
            compose.waitUntil(15_000) { !otherSees() }
            // The photo count shows the connected device's camera-roll listing was loaded.
            waitFor("1 fotoğraf")
            tap("Kaldır")
            compose.waitUntil(15_000) { otherSees() }
            tap("Bilgileri temizle")
            tap("Temizle")
            // Clearing stores empty strings rather than removing the keys, which the null default
            // in the next check confirms.
            waitForPref("relay_username", "")
            assertEquals("", prefs.getString("relay_password", null))
        }
    }

    @Test
    fun j6_switchIsSavedAndTheWizardReopens() {
        val s = server()
        prefs.edit().putString("base_url", s.baseUrl).putString("api_key", s.apiKey)
            .putBoolean("setup_wizard_completed", true).commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Senkron")
            tap("Uzak")
            // Choosing the remote mode saves the relay flag at once.
            waitForPref("use_relay", true)
            tap("Kurulumu aç")
            // In relay mode too, "Elle kur" leaves the wizard for the relay fields.
            tap("Elle kur")
            waitFor("Hesap oluştur")
            assertTrue(compose.onAllNodesWithText("GalvaVo kurulumu").fetchSemanticsNodes().isEmpty())
            // The tab bar still switches tabs once the wizard was reopened: the header follows.
            tap("Dosyalar")
            // The tab label and the header both read "Dosyalar", so two or more matches show that
            // the header followed the tab.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Dosyalar").fetchSemanticsNodes().size >= 2 }
        }
    }

    @Test
    fun relayFailureShowsTheRetryAssistButThePcsAnswerDoesNot() {
        val s = server()
        val h = Holders().apply { relayUrl.value = s.baseUrl; token.value = "expired" }
        // Unconfined runs launched work on the calling thread until its first suspension, and the
        // Job lets the scope be cancelled at the end.
        val scope = CoroutineScope(Dispatchers.Unconfined + Job())
        // Returns whatever the relay action threw, or null when it succeeded.
        fun run(action: suspend () -> String) = runCatching {
            runBlocking {
                runRelayUiAction(context, h.useRelay, h.relayUrl, h.relayUsername, h.relayPassword, h.deviceId, h.token,
                    scope, h.assistVersion, h.assist, h.message, h.relayDevices, "Deneme") { _, _ -> action() }
            }
        }.exceptionOrNull()
        // The relay refuses the token: it is dropped and the assist shows.
        assertTrue(run { "ran" } is RelayHttpException)
        assertEquals(SetupCheckStatus.Error, h.assist.value.status)
        assertEquals("", h.token.value)
        // Resetting the assist here makes the Idle check below reflect only the second case.
        clearConnectionAssistState(h.assistVersion, h.assist)
        // The PC refuses the action: the login stays and no assist shows.
        h.relayUsername.value = "ayse"; h.relayPassword.value = "a long relay pass phrase"
        // Registering these credentials lets the handler log in again and get a fresh token.
        runBlocking { GalvaVoRepository.relayRegister(s.baseUrl, "ayse", "a long relay pass phrase") }
        // The action itself throws an error for the /api/proxy path. Per the comment above, this
        // counts as the PC's refusal, not the relay's.
        assertTrue(run { throw relayHttpException("Vault istegi basarisiz", "/api/proxy", 401, "") } is RelayHttpException)
        // The scope is cancelled so no launched work changes the holders while they are read.
        scope.cancel()
        assertTrue(h.token.value.isNotEmpty())
        assertEquals(SetupCheckStatus.Idle, h.assist.value.status)
    }

    @Test
    fun pairingQrTextsAreParsed() {
        // Each payload type needs all of its fields: non-JSON text and a QR missing a required
        // field parse to an empty ScanPairingPayload().
        val local = parseScanPairingPayload("""{"type":"personalcloud-pairing","baseUrl":"http://pc:5055","pairingToken":"t1"}""")
        assertEquals(LocalPairingQrPayload("http://pc:5055", "t1"), local.localPairing)
        val relay = parseScanPairingPayload("""{"type":"personalcloud-relay","relayUrl":"https://r","username":"u","password":"p","deviceId":"d"}""")
        assertEquals(RelayUiSettings(true, "https://r", "u", "p", "d"), relay.relaySettings)
        assertEquals(ScanPairingPayload(), parseScanPairingPayload("https://example.org"))
        assertEquals(ScanPairingPayload(), parseScanPairingPayload("""{"type":"personalcloud-pairing","baseUrl":"http://pc"}"""))
        assertEquals(ScanPairingPayload(), parseScanPairingPayload("""{"type":"personalcloud-relay","relayUrl":"https://r","username":"u"}"""))
    }

    @Test
    fun relayCredentialsAreCheckedBeforeAnyRequest() {
        // A plain-http remote relay is rejected, and so is a blank username. An empty password is
        // accepted when the last argument is false, while a short one fails when it is true. An
        // empty relay URL yields no message.
        assertTrue(relayCredentialValidationMessage("http://relay.example.org", "u", "p", false) != null)
        assertTrue(relayCredentialValidationMessage("https://relay.example.org", " ", "p", false) != null)
        assertNull(relayCredentialValidationMessage("https://relay.example.org", "u", "", false))
        assertTrue(relayCredentialValidationMessage("https://relay.example.org", "u", "short", true) != null)
        assertNull(relayCredentialValidationMessage("", "u", "a long relay pass phrase", true))
    }

    @Test
    fun healthKeepsTheLastSuccessTimeThroughAFailureAndSurvivesARestart() {
        val health: MutableState<ConnectionHealthSnapshot?> = mutableStateOf(null)
        val scope = CoroutineScope(Dispatchers.Unconfined + Job())
        val none = mutableStateOf<AutoBackupSnapshot?>(null)
        // A success is recorded first and then an error; the saved snapshot must keep the success
        // timestamp while its status becomes Error.
        galvaVoAppRecordConnectionHealth(context, health, scope, none, mutableStateOf(null), mutableStateOf(null), "local", SetupCheckStatus.Success, "ok", "", true)
        val success = health.value!!.lastLocalSuccessAtMillis
        galvaVoAppRecordConnectionHealth(context, health, scope, none, mutableStateOf(null), mutableStateOf(null), "local", SetupCheckStatus.Error, "down", "", true)
        scope.cancel()
        // Reading through loadConnectionHealth instead of the state holder shows that the values
        // were persisted and would survive a restart.
        assertEquals(success, loadConnectionHealth(context)?.lastLocalSuccessAtMillis)
        assertEquals("Error", loadConnectionHealth(context)?.status)
    }
}
