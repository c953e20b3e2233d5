package eu.galvavo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Vault (J19-J28) through MainActivity's Vault tab against the stand-in, locally and through the relay.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class VaultTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: StandIn
    private val previews get() = File(app.cacheDir, "vault-preview")

    @Before fun start() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        server = StandIn.start()
    }
    @After fun stop() = server.stop()

    private fun launch(relay: Boolean = false): ActivityScenario<MainActivity> {
        val prefs = app.getSharedPreferences("galvavo_preferences", Context.MODE_PRIVATE).edit()
            .putString("base_url", server.baseUrl).putString("api_key", server.apiKey)
            .putBoolean("setup_wizard_completed", true).putBoolean("use_relay", relay)
        if (relay) {
            runBlocking { GalvaVoRepository.relayRegister(server.baseUrl, "ayse", "parola123") }
            prefs.putString("setup_mode", "Relay").putString("relay_url", server.baseUrl).putString("relay_username", "ayse")
                .putString("relay_password", "parola123").putString("relay_device_id", server.deviceId)
        }
        prefs.commit()
        return ActivityScenario.launch(MainActivity::class.java).also {
            compose.onNode(hasText("Vault") and hasClickAction()).performClick()
        }
    }

    // Buttons are disabled while busy: a text counts once its node is enabled.
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitGone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextClearance().also {
            compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
        }

    private fun pcRequest(path: String, payload: JSONObject? = null, session: String = "") = runBlocking {
        GalvaVoRepository.vaultRequestObject(server.baseUrl, "/api/vault/$path", server.apiKey, false, if (payload == null) "GET" else "POST", payload, session)
    }

    /** Sets the vault up on the PC (passphrase "gizli1", one question) and puts one text file in it. */
    private fun vaultOnPc(): String {
        val session = pcRequest("setup", JSONObject().put("passphrase", "gizli1")
            .put("recovery", JSONArray().put(JSONObject().put("question", "Ilk evcil hayvan?").put("answer", "Pamuk"))))
            .getString("sessionToken")
        runBlocking {
            GalvaVoRepository.uploadVaultFile(app, server.baseUrl, "/api/vault/items", server.apiKey, false, session,
                Uri.fromFile(localFile("not.txt", "merhaba vault")))
        }
        return session
    }

    private fun localFile(name: String, text: String) = File(app.cacheDir, name).apply { writeText(text) }

    private fun unlock(passphrase: String = "gizli1") {
        waitFor("Vault kilitli")
        type("Vault şifresi", passphrase)
        compose.onNodeWithText("Aç").performClick()
    }

    private fun handResult(scenario: ActivityScenario<MainActivity>, action: String, data: Intent) = scenario.onActivity {
        val shadow = shadowOf(it)
        val request = generateSequence { shadow.nextStartedActivityForResult }.last { r -> r.intent.action == action }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    @Test
    fun j19StateAndItemsThroughTheRelay() {
        vaultOnPc()
        launch(relay = true).use {
            waitFor("Kilitli")
            compose.onAllNodesWithText("Vault yenileniyor", substring = true).assertCountEquals(0)
            compose.onNodeWithText("Ilk evcil hayvan?").assertExists()
            unlock("yanlis")
            // The PC's refusal reads as it does locally, with no relay warning.
            waitFor("Vault istegi basarisiz: Vault parolasi yanlis.")
            compose.onAllNodesWithText("Relay bağlantısı kurulamadı", substring = true).assertCountEquals(0)
            unlock()
            waitFor("not.txt")
            compose.onNodeWithText("Açık").assertExists()
            compose.onNodeWithText("1 öğe").assertExists()
        }
    }

    @Test
    fun j20SetUpWithPassphraseAndRecoveryQuestion() {
        launch().use {
            waitFor("Kurulu değil")
            type("Vault şifresi", "gizli1")
            type("Kurtarma sorusu 1", "Dogdugum sehir?")
            type("Cevap 1", "Izmir")
            compose.onNodeWithText("Kur").performClick()
            waitFor("Vault kuruldu.")
            compose.onNodeWithText("Açık").assertExists()
        }
        val status = parseVaultStatus(pcRequest("status"))
        assertTrue(status.configured)
        assertEquals(listOf("Dogdugum sehir?"), status.recoveryQuestions)
    }

    @Test
    fun j21UnlockRefusesAWrongPassphraseThenOpensWithTheSession() {
        vaultOnPc()
        launch().use {
            unlock("yanlis")
            waitFor("Vault parolasi yanlis")
            compose.onNodeWithText("Kilitli").assertExists()
            unlock()
            // The list answers only to the session the unlock handed out.
            waitFor("not.txt")
            compose.onNodeWithText("Açık").assertExists()
        }
    }

    @Test
    fun j22RecoverRefusesWrongAnswersThenOpens() {
        vaultOnPc()
        launch().use {
            waitFor("Ilk evcil hayvan?")
            type("Ilk evcil hayvan?", "Tekir")
            compose.onNodeWithText("Kurtar").performClick()
            waitFor("cevaplari yanlis")
            compose.onNodeWithText("Kilitli").assertExists()
            type("Ilk evcil hayvan?", " pamuk ")
            compose.onNodeWithText("Kurtar").performClick()
            waitFor("Vault kurtarildi")
            waitFor("not.txt")
        }
    }

    @Test
    fun j23ChangePassphraseKeepsTheVaultOpen() {
        vaultOnPc()
        launch().use {
            unlock()
            waitFor("Açık")
            type("Yeni Vault şifresi", "yeni2")
            compose.onNodeWithText("Değiştir").performClick()
            waitFor("Vault sifresi degistirildi.")
            // The PC ended every older session; the one handed back keeps the list readable.
            compose.onNodeWithText("Yenile").performClick()
            waitFor("not.txt")
        }
        assertTrue(pcRequest("unlock", JSONObject().put("passphrase", "yeni2")).has("sessionToken"))
        assertTrue(runCatching { pcRequest("unlock", JSONObject().put("passphrase", "gizli1")) }.isFailure)
    }

    @Test
    fun j24LockClosesTheVaultAndWipesPreviewFiles() {
        vaultOnPc()
        launch().use {
            unlock()
            waitFor("not.txt")
            compose.onNodeWithText("Önizle").performClick()
            waitFor("merhaba vault")
            assertTrue(previews.list()!!.isNotEmpty())
            // The open preview takes the taps, so the lock button under it is pressed by its action.
            compose.onNodeWithText("Kilitle").performSemanticsAction(SemanticsActions.OnClick)
            waitFor("Vault kilitlendi.")
            waitGone("merhaba vault")
            compose.onNodeWithText("Kilitli").assertExists()
            assertTrue(compose.onAllNodesWithText("not.txt").fetchSemanticsNodes().isEmpty())
        }
        assertFalse(previews.exists())
    }

    @Test
    fun j25AddFilesFromThePicker() {
        vaultOnPc()
        launch().use {
            unlock()
            waitFor("not.txt")
            compose.onNodeWithText("Ekle").performClick()
            // A picker left with nothing picked adds nothing.
            handResult(it, Intent.ACTION_OPEN_DOCUMENT, Intent())
            waitFor("Kilitle")
            compose.onAllNodesWithText("0 oge", substring = true).assertCountEquals(0)
            compose.onNodeWithText("Ekle").performClick()
            handResult(it, Intent.ACTION_OPEN_DOCUMENT, Intent().setData(Uri.fromFile(localFile("Şifreli Günlük.txt", "iki"))))
            waitFor("1 oge Vault'a eklendi.")
            waitFor("Şifreli Günlük.txt")
            compose.onNodeWithText("2 öğe").assertExists()
        }
    }

    @Test
    fun j26PreviewShowsTheItemAndClosingWipesTheCopy() {
        vaultOnPc()
        launch().use {
            unlock()
            waitFor("not.txt")
            compose.onNodeWithText("Önizle").performClick()
            waitFor("merhaba vault")
            assertEquals("merhaba vault", previews.listFiles()!!.single().readText())
            // The preview takes the taps: the list's "Sil" under it is not reached.
            compose.onNodeWithText("Sil").performClick()
            waitFor("Kilitle")
            compose.onAllNodesWithText("silindi", substring = true).assertCountEquals(0)
            compose.onNodeWithText("Kapat").performClick()
            waitGone("merhaba vault")
        }
        assertFalse(previews.exists())
    }

    @Test
    fun j27SaveAnItemToThePhoneThroughTheRelay() {
        vaultOnPc()
        val target = File(app.cacheDir, "kaydedilen.txt")
        launch(relay = true).use {
            unlock()
            waitFor("not.txt")
            compose.onNodeWithText("Kaydet").performClick()
            handResult(it, Intent.ACTION_CREATE_DOCUMENT, Intent().setData(Uri.fromFile(target)))
            waitFor("not.txt cihaza kaydedildi.")
        }
        assertEquals("merhaba vault", target.readText())
    }

    @Test
    fun j28DeleteAnItemThroughTheRelay() {
        vaultOnPc()
        launch(relay = true).use {
            unlock()
            waitFor("not.txt")
            compose.onNodeWithText("Sil").performClick()
            waitFor("not.txt silindi.")
            waitFor("Vault boş")
        }
    }

    @Test
    fun statusParsingTreatsAMissingLockFlagAsLocked() {
        assertEquals(VaultStatusSummary(false, true, emptyList()), parseVaultStatus(JSONObject()))
        assertEquals(
            VaultStatusSummary(true, false, listOf("a", "b")),
            parseVaultStatus(JSONObject("""{"configured":true,"locked":false,"recoveryQuestions":["a","b"]}""")),
        )
    }
}
