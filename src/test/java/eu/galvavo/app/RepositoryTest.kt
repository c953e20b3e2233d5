/*
 * Checks GalvaVoRepository's URL rules, pairing, relay accounts, error mapping and upload
 * summaries under Robolectric, so Android types such as Uri, Context and Build work on the JVM.
 * The URL test calls pure functions and starts no server. The other tests reach a StandIn server
 * through the lazy s property, which starts one on first use, and stop() shuts it after each test.
 * JUnit creates a new instance for each test, so every test that reads s gets its own
 * StandIn.start() result.
 */
package eu.galvavo.app

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** Rules of the repository layer that the jobs rest on, against the stand-in where HTTP is involved. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var standIn: StandIn? = null
    /**
     * The first read starts a server and caches it in standIn, and later reads reuse it. A test
     * that never reads s starts nothing, which is why stop() uses a safe call.
     */
    private val s: StandIn get() = standIn ?: StandIn.start().also { standIn = it }
    private val repo = GalvaVoRepository

    @After
    fun stop() {
        standIn?.stop()
    }

    @Test
    fun urlsDefaultToLoopbackAndReachTheHostFromAnEmulator() {
        // When the build fingerprint is not an emulator's, a blank address (here two spaces) falls
        // back to loopback on port 5055.
        assertEquals("http://127.0.0.1:5055", repo.normalizeBaseUrl("  "))
        assertEquals("http://127.0.0.1:5055", repo.normalizeRelayUrl(""))
        // Doubled trailing slashes are trimmed before the path is appended
        assertEquals(
            "http://127.0.0.1:5055/api/libraries/documents/content?path=a+b.txt",
            repo.buildContentUrl("http://127.0.0.1:5055//", "key", "documents", "a b.txt")
        )

        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15")
        assertEquals("http://10.0.2.2:5055", repo.normalizeBaseUrl(""))
        assertEquals("http://10.0.2.2:6000", repo.normalizeBaseUrl("http://127.0.0.1:6000/"))
        assertEquals("http://10.0.2.2:6000", repo.normalizeRelayUrl("http://localhost:6000"))
        assertEquals("http://pc.local:5055", repo.normalizeBaseUrl("http://pc.local:5055"))

        // The relay must use https; plain http is accepted only for a relay on this machine
        repo.buildRelayThumbnailUrl("http://127.0.0.1:5055", "token", "pc", "camera-roll", "a.jpg")
        repo.buildRelayThumbnailUrl("https://relay.example", "token", "pc", "camera-roll", "a.jpg")
        // Only the plain-http call to a non-local host must throw; the two calls above pass simply
        // by not throwing.
        assertThrows(IllegalArgumentException::class.java) {
            repo.buildRelayThumbnailUrl("http://relay.example", "token", "pc", "camera-roll", "a.jpg")
        }
    }

    @Test
    fun clientIdentityIsSentAndPairingTokenWorksOnce() = runBlocking {
        // Reading the client id twice after configuring must give the same value, so the id is
        // stored rather than regenerated on each read.
        repo.configureClientIdentity(context)
        val clientId = loadClientId(context)
        assertEquals(clientId, loadClientId(context))

        // The first claim returns settings carrying the server's API key, and a repeat with the
        // same token is expected to fail with 404.
        val settings = repo.claimPairing(s.baseUrl, s.pairingToken, androidDeviceName())
        assertEquals(s.apiKey, settings.apiKey)
        val reused = assertThrows(LocalHttpException::class.java) {
            runBlocking { repo.claimPairing(s.baseUrl, s.pairingToken, androidDeviceName()) }
        }
        assertEquals(404, reused.statusCode)

        // single() also asserts that exactly one device is paired after one claim.
        val device = repo.fetchPairedDevices(s.baseUrl, s.apiKey).single()
        assertEquals(clientId, device.deviceId)
        assertEquals(androidDeviceName(), device.deviceName)
        // The PC knows this phone by its X-GalvaVo-Client-Id header: once revoked, its requests are refused
        assertTrue(repo.revokePairedDevice(s.baseUrl, s.apiKey, clientId))
        val refused = assertThrows(LocalHttpException::class.java) {
            runBlocking { repo.fetchPairedDevices(s.baseUrl, s.apiKey) }
        }
        assertEquals(401, refused.statusCode)
    }

    @Test
    fun relayDevicesAreClaimedAndListTheirLibraries() = runBlocking {
        // Registration returns a session token, and the new account sees one unclaimed device
        // offering both libraries.
        val token = repo.relayRegister(s.baseUrl, "ayse", "parola1")
        val before = repo.fetchRelayDevices(s.baseUrl, token).single()
        assertFalse(before.isClaimed)
        assertEquals(setOf("camera-roll", "documents"), before.libraryIds)

        repo.claimRelayDevice(s.baseUrl, token, before.deviceId)
        // A fresh token from relayLogin is used here, so the claim is shown to be stored on the
        // server rather than tied to the first session.
        assertTrue(repo.fetchRelayDevices(s.baseUrl, repo.relayLogin(s.baseUrl, "ayse", "parola1")).single().isClaimed)
    }

    @Test
    fun relayFailuresKeepTheServerTextOrBecomeNetworkErrors() {
        val wrong = assertThrows(RelayHttpException::class.java) {
            runBlocking { repo.relayLogin(s.baseUrl, "nobody", "wrong") }
        }
        // A relay failure keeps its status and request path, and its message joins a fixed prefix
        // with the server's text.
        assertEquals(401, wrong.statusCode)
        assertEquals("/api/auth/login", wrong.requestPath)
        assertEquals("Relay login basarisiz: Kullanici adi veya parola hatali.", wrong.message)

        // Binding port 0 picks a free port, and closing the socket right away leaves nothing
        // listening there. The request then fails to connect and must surface as
        // RelayNetworkException, not as an HTTP error.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = s.baseUrl.substringBeforeLast(':') + ":$closedPort"
        assertThrows(RelayNetworkException::class.java) {
            runBlocking { repo.fetchRelayDevices(unreachable, "token") }
        }

        val local = assertThrows(LocalHttpException::class.java) {
            runBlocking { repo.fetchPairedDevices(s.baseUrl, "wrong-key") }
        }
        assertEquals("Istek basarisiz: API anahtari gecersiz.", local.message)
    }

    @Test
    fun uploadSummaryCountsNewSkippedRenamedAndOverwrittenFiles() = runBlocking {
        // A 3-byte file, so the first summary reports 3 B.
        val photo = File(context.cacheDir, "deniz.jpg").apply { writeBytes(ByteArray(3)) }
        suspend fun upload(overwrite: Boolean = false) = repo.uploadFiles(
            context, s.baseUrl, s.apiKey, "camera-roll", null, listOf(Uri.fromFile(photo)), overwrite
        ).summary("fotograf")

        // Four uploads of the same name. The first is new; the second has identical content and is
        // skipped; after the file grows to 5 bytes it is saved under another name; with overwrite
        // it replaces the existing file.
        assertEquals("1 fotograf yüklendi (3 B).", upload())
        assertEquals("Yeni fotograf yok, 1 zaten vardı.", upload())
        photo.writeBytes(ByteArray(5))
        assertEquals("1 fotograf yüklendi (5 B), 1 farklı adla kaydedildi.", upload())
        assertEquals("1 fotograf yüklendi (5 B), 1 üzerine yazıldı.", upload(overwrite = true))
        // The copy renamed by the third upload gets a " (2)" suffix before the extension, inside
        // the server's dataDir.
        assertTrue(File(s.dataDir, "camera-roll/deniz (2).jpg").isFile)
    }
}
