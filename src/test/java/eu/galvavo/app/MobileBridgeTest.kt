/*
 * Runs MobileBridgeWorker and GalvaVoNotificationListener against a new server from
 * StandIn.start() in each test, with MediaStoreStandIn registered for the "media" authority. Tests
 * queue work on the server through pc.command (push, reply, clipboard, request), or post
 * notifications through the listener. They then call the worker's doWork directly and read the
 * server's JSON state back. Downloads end up as MediaStoreStandIn rows and files. One test uses
 * its own HttpServer to check which upload offsets the phone sends after the server acknowledges
 * more than it received.
 */
package eu.galvavo.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.BatteryManager
import android.os.Process
import android.provider.BaseColumns
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// J38–J43: the mobile bridge worker and the notification listener against the stand-in PC.
@RunWith(AndroidJUnit4::class)
class MobileBridgeTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Every provider and shadow below is registered on this application context.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var pc: StandIn
    private lateinit var media: MediaStoreStandIn

    @Before
    fun start() {
        // The listener enqueues unique work on WorkManager, and j38 inspects it on this test
        // instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        pc = StandIn.start()
        // The preferences point at this test's server before each test body runs.
        connect(pc.baseUrl, pc.apiKey)
    }

    @After
    fun stop() = pc.stop()

    @Test
    fun j38PostedNotificationsReachThePcAndTheSyncTabOpensAccess() {
        val sbn = post("Anne", "Aksam yemege gel", canReply = false)
        // Posting must enqueue the unique "now" work; the test then runs the worker itself rather
        // than through WorkManager.
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("galvavo-mobile-bridge-now").get().isEmpty())
        assertEquals(Result.success(), runWorker())
        // The notification's key, as built by StatusBarNotification, is the id the server stores.
        val sent = state().getJSONArray("notifications").getJSONObject(0)
        assertEquals(sbn.key, sent.getString("id"))
        assertEquals("Aksam yemege gel", sent.getString("text"))
        // After a successful send, no pending batch is left in the event store.
        assertNull(CompanionEventStore.pendingBatch(app))

        // The flattened component name is the exact value the system keeps in the secure setting
        // for an enabled listener.
        val listener = ComponentName(app, GalvaVoNotificationListener::class.java).flattenToString()
        openNotificationsPanel { scenario ->
            compose.onNodeWithText("Bildirim erişimi kapalı.").assertExists()
            compose.onNodeWithText("Bildirim erişimi").performClick()
            assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
            // The access is granted in the system settings while the app is in the background.
            scenario.moveToState(Lifecycle.State.CREATED)
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitUntil(5_000) {
                compose.onAllNodesWithText("Bildirim erişimi açık; telefon bildirimleri PC'ye gider.").fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun j39ThePcRepliesToANotification() {
        val sbn = post("Ali", "Geliyor musun?", canReply = true)
        // The first run sends the notification, so the server knows the key the reply refers to.
        runWorker()
        assertTrue(pc.command("reply ${sbn.key} Geliyorum").startsWith("OK"))
        // The second run fetches the reply command, fires the notification's reply action and
        // reports the command back.
        assertEquals(Result.success(), runWorker())
        val sentReply = shadowOf(app).broadcastIntents.last { it.action == ReplyAction }
        // The reply text must arrive under the RemoteInput key "reply" given in post().
        assertEquals("Geliyorum", RemoteInput.getResultsFromIntent(sentReply)!!.getCharSequence("reply").toString())
        assertEquals("completed", state().getJSONArray("companionCommands").getJSONObject(0).getString("status"))
    }

    @Test
    fun j40ClipboardGoesBothWays() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("not", "pano metni"))
        openNotificationsPanel {
            compose.onNodeWithText("Panoyu PC'ye gönder").performClick()
            compose.onNodeWithText("Telefon panosu PC'ye gonderilmek uzere kuyruga alindi.").assertExists()
        }
        // The test expects captureClipboard to return false once the panel has already queued this
        // clip.
        assertFalse(CompanionEventStore.captureClipboard(app))
        runWorker()
        assertEquals("pano metni", state().getJSONArray("clipboard").getJSONObject(0).getString("text"))

        // The opposite direction: the server sets a clipboard text, and the next worker run writes
        // it into the phone's primary clip.
        pc.command("clipboard PC metni")
        runWorker()
        assertEquals("PC metni", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun j41InventoryAndStatusArePublished() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val photo = media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "tatil.jpg", ByteArray(10) { 1 })
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        assertEquals(Result.success(), runWorker())
        val inventory = state().getJSONObject("inventory").getJSONObject(loadClientId(app))
        val item = inventory.getJSONArray("items").getJSONObject(0)
        // Inventory ids have the form media:image:<row id>, and the row id is the last segment of
        // the inserted uri.
        assertEquals("media:image:${photo.lastPathSegment}", item.getString("id"))
        // The row stores "DCIM/Camera/", and the published path has no trailing slash.
        assertEquals("DCIM/Camera", item.getString("relativePath"))
        assertEquals(74, inventory.getInt("batteryPercent"))
        assertTrue(inventory.getBoolean("isCharging"))
        assertTrue(inventory.getString("networkType").isNotBlank())
    }

    @Test
    fun j42APushedFileLandsInDownloads() {
        // A seeded random, so the 3,000,000 bytes are the same on every run and are compared byte
        // for byte.
        val bytes = Random(1).nextBytes(3_000_000)
        val id = push("rapor.pdf", bytes)
        assertEquals(Result.success(), runWorker())
        // single() fails unless the worker inserted exactly one MediaStore row.
        val (uri, row) = media.rows.entries.single()
        assertEquals("Download/GalvaVo", row.getAsString(MediaColumns.RELATIVE_PATH))
        // IS_PENDING 0 shows the row was published after its bytes were written.
        assertEquals(0, row.getAsInteger(MediaColumns.IS_PENDING))
        assertArrayEquals(bytes, media.file(uri).readBytes())
        assertEquals("completed", command(id).getString("status"))
    }

    @Test
    fun j43ThePcPullsAPhoneFile() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val bytes = Random(2).nextBytes(2_500_000)
        val photo = media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "kedi.jpg", bytes)
        runWorker()
        // The server answers "OK <id>"; the prefix is stripped to get the command id.
        val id = pc.command("request media:image:${photo.lastPathSegment}").removePrefix("OK ")
        assertEquals(Result.success(), runWorker())
        assertEquals("completed", command(id).getString("status"))
        // The pulled file is expected at dataDir/from-phone/<display name>.
        assertArrayEquals(bytes, File(pc.dataDir, "from-phone/kedi.jpg").readBytes())
    }

    @Test
    fun onlyFailuresThatMayPassAreRetried() {
        // With no server configured, the worker returns success, so nothing is retried.
        connect("", "")
        assertEquals(Result.success(), runWorker())
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens there and
        // the failed connection must give retry.
        connect("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}", "key")
        assertEquals(Result.retry(), runWorker())
        connect(pc.baseUrl, "yanlis-anahtar")
        // A wrong key against a working server must give failure, not retry.
        assertEquals(Result.failure(), runWorker())
        // The default passed to getBoolean is true, so the assert proves that false was written.
        assertFalse(app.getSharedPreferences("galvavo_mobile_bridge", Context.MODE_PRIVATE).getBoolean("success", true))
    }

    @Test
    fun aDownloadResumesFromItsSavedOffsetAndAHashMismatchIsDropped() {
        val good = Random(3).nextBytes(3_000_000)
        val bad = Random(4).nextBytes(3_000_000)
        val goodId = push("tam.bin", good)
        val badId = push("bozuk.bin", bad)
        // The good partial is the real first 1,000,000 bytes, so resuming at that offset rebuilds
        // the file exactly.
        val goodUri = savePartialDownload(goodId, good.copyOf(1_000_000))
        // The bad partial is 1,000,000 zero bytes, so the finished file's SHA-256 cannot match the
        // pushed one.
        val badUri = savePartialDownload(badId, ByteArray(1_000_000))
        assertEquals(Result.success(), runWorker())
        assertArrayEquals(good, media.file(goodUri).readBytes())
        assertEquals("completed", command(goodId).getString("status"))
        // The row of the mismatched download is removed from the media rows.
        assertFalse(media.rows.containsKey(badUri))
        assertTrue(command(badId).getString("error").contains("SHA-256"))
        // Both resume states, the completed one and the dropped one, are removed from the
        // preferences.
        assertTrue(app.getSharedPreferences("galvavo_mobile_bridge", Context.MODE_PRIVATE).all.keys.none { it.startsWith("download-") })
    }

    @Test
    fun theInventoryStopsAtItsLimit() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val row = ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, "a.jpg")
            put(MediaColumns.SIZE, 1L)
        }
        // 25,001 image rows share one ContentValues, holding only a name and a size, before the
        // single video is added.
        repeat(25_001) { media.rows[Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$it")] = row }
        media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "film.mp4", ByteArray(1))
        val inventory = queryMobileInventory(app)
        // The cap of 25,000 is reached within the images, so the video never appears.
        assertEquals(25_000, inventory.size)
        assertTrue(inventory.all { it.kind == "image" })
    }

    @Test
    fun anUploadSkipsTheBytesThePcAlreadyAcknowledged() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val bytes = Random(5).nextBytes(5 * 1024 * 1024)
        media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "buyuk.jpg", bytes)
        // Each received body is stored by the offset the phone sent with it.
        val chunks = mutableMapOf<Long, ByteArray>()
        // The stand-in PC acknowledges exactly what it gets; this one claims 1 KiB more after the first chunk.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val offset = exchange.requestURI.query.substringAfter("offset=").substringBefore('&').toLong()
            val body = exchange.requestBody.readBytes().also { chunks[offset] = it }
            // Only the first response claims 1,024 bytes more than it received; every later
            // response acknowledges exactly offset + size.
            val acknowledged = offset + body.size + if (offset == 0L) 1024 else 0
            val json = """{"id":"c","type":"request-from-phone","size":${bytes.size},"transferredBytes":$acknowledged}"""
            exchange.sendResponseHeaders(200, json.length.toLong())
            exchange.responseBody.use { it.write(json.toByteArray()) }
        }
        server.start()
        try {
            // The transport is opened directly to this HttpServer, with the relay disabled.
            val transport = runBlocking {
                MobileBridgeTransport.open(
                    app,
                    ConnectionSettings("http://127.0.0.1:${server.address.port}", "key", ""),
                    RelayUiSettings(false, "", "", "", ""),
                )
            }
            val item = queryMobileInventory(app).single()
            val command = MobileBridgeCommand("c", "request-from-phone", item.id, "buyuk.jpg", "image/jpeg", item.size, null, 0L)
            // sendToPc uploads the item named in the command, using the inventory list to find it.
            sendToPc(app, transport, command, listOf(item))
        } finally {
            server.stop(0)
        }
        // The first chunk is 2 MiB, so the server acknowledges 2 MiB + 1 KiB and the phone resumes
        // there; the next chunk starts 2 MiB later at 4 MiB + 1 KiB, and the last one runs to 5
        // MiB. The skipped 1 KiB is never sent.
        assertEquals(listOf(0L, 2L * 1024 * 1024 + 1024, 4L * 1024 * 1024 + 1024), chunks.keys.sorted())
        // Each chunk must equal the source bytes at its own offset, so skipping ahead did not
        // shift the data.
        chunks.forEach { (offset, chunk) -> assertArrayEquals(bytes.copyOfRange(offset.toInt(), offset.toInt() + chunk.size), chunk) }
    }

    private fun connect(baseUrl: String, apiKey: String) {
        // commit, so the worker built right afterwards reads the new values.
        app.getSharedPreferences("galvavo_preferences", Context.MODE_PRIVATE).edit()
            .putString("base_url", baseUrl).putString("api_key", apiKey).putBoolean("setup_wizard_completed", true).commit()
    }

    /**
     * A new worker is built for each call and doWork runs at once, with no WorkManager scheduling
     * or constraints.
     */
    private fun runWorker(): Result = runBlocking { TestListenableWorkerBuilder<MobileBridgeWorker>(app).build().doWork() }

    /**
     * The state reply is "STATE " followed by a JSON object.
     */
    private fun state() = JSONObject(pc.command("state").removePrefix("STATE "))

    private fun command(id: String): JSONObject {
        val commands = state().getJSONArray("commands")
        // single throws if the id is missing from the commands or appears more than once.
        return (0 until commands.length()).map(commands::getJSONObject).single { it.getString("id") == id }
    }

    private fun push(name: String, bytes: ByteArray): String {
        val file = File(Files.createTempDirectory("push").toFile(), name).apply { writeBytes(bytes) }
        // The server is given the file's path, and its "OK <id>" reply becomes the command id.
        return pc.command("push ${file.path}").removePrefix("OK ")
    }

    private fun savePartialDownload(commandId: String, part: ByteArray): Uri {
        // The row is inserted as pending in Downloads, the same kind of row an unfinished download
        // would leave.
        val uri = media.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaColumns.IS_PENDING, 1) })
        media.file(uri).writeBytes(part)
        // Same shape as the worker's resume record: target uri, no file, offset equal to the
        // part's length, not yet published; it is stored as download-<command id>.
        val state = JSONObject().put("uri", uri.toString()).put("file", JSONObject.NULL).put("offset", part.size).put("published", false)
        app.getSharedPreferences("galvavo_mobile_bridge", Context.MODE_PRIVATE).edit()
            .putString("download-$commandId", state.toString()).commit()
        return uri
    }

    private fun post(title: String, text: String, canReply: Boolean): StatusBarNotification {
        // The listener is created as a service and connected before anything is posted to it.
        val listener = Robolectric.setupService(GalvaVoNotificationListener::class.java)
        listener.onListenerConnected()
        val builder = Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(title).setContentText(text)
        if (canReply) {
            // Mutable, so the reply text can be filled into the intent when the action is sent;
            // the custom action lets j39 find the broadcast.
            val intent = PendingIntent.getBroadcast(app, 0, Intent(ReplyAction), PendingIntent.FLAG_MUTABLE)
            builder.addAction(Notification.Action.Builder(null, "Yanitla", intent).addRemoteInput(RemoteInput.Builder("reply").build()).build())
        }
        val sbn = StatusBarNotification("com.example.chat", "com.example.chat", 7, null, 1000, 0, builder.build(),
            Process.myUserHandle(), null, System.currentTimeMillis())
        // Also registered as active, so the listener can find the notification among its active
        // ones later.
        shadowOf(listener).addActiveNotification(sbn)
        listener.onNotificationPosted(sbn)
        return sbn
    }

    private fun openNotificationsPanel(check: (ActivityScenario<MainActivity>) -> Unit) {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Senkron").performClick()
            // Wait for the start-up load to end: the toolbar actions are disabled while busy.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Detaylar") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Detaylar").performClick()
            // The clipboard button lies far down the details panel, so it is scrolled into view
            // before check runs.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Panoyu PC'ye gönder"))
            check(it)
        }
    }

    private companion object {
        const val ReplyAction = "eu.galvavo.app.test.REPLY"
    }
}

/** Test stand-in for the phone's MediaStore ("media" authority): rows in memory, their bytes in a temp folder. */
class MediaStoreStandIn : ContentProvider() {
    /**
     * Rows keyed by full uri, kept in insertion order.
     */
    val rows = linkedMapOf<Uri, ContentValues>()
    /**
     * Created on the first file access, so the temp folder exists only once some bytes are written
     * or read.
     */
    private val folder by lazy { Files.createTempDirectory("media").toFile() }

    /**
     * The uri path becomes a flat file name, for example /external/images/media/1 becomes
     * _external_images_media_1.
     */
    fun file(uri: Uri) = File(folder, uri.path!!.replace('/', '_'))

    /**
     * Sets image/jpeg and DCIM/Camera/ whatever the collection is, so the video added in
     * theInventoryStopsAtItsLimit gets them too.
     */
    fun add(collection: Uri, name: String, bytes: ByteArray): Uri = insert(collection, ContentValues().apply {
        put(MediaColumns.DISPLAY_NAME, name)
        put(MediaColumns.SIZE, bytes.size.toLong())
        put(MediaColumns.MIME_TYPE, "image/jpeg")
        put(MediaColumns.RELATIVE_PATH, "DCIM/Camera/")
    }).also { file(it).writeBytes(bytes) }

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            // A row matches when its uri starts with the queried uri plus "/", so a collection
            // query returns its rows; _ID is the uri's last segment, and every other column comes
            // from the stored values.
            rows.filterKeys { it.toString().startsWith("$uri/") }.forEach { (key, values) ->
                addRow(projection!!.map { if (it == BaseColumns._ID) key.lastPathSegment else values.get(it) })
            }
        }

    // Streams go through Robolectric's resolver hooks (a ParcelFileDescriptor cannot be closed on JDK 17 here).
    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "${rows.size + 1}").also {
        // The new id is rows.size + 1, counted over all collections, so the first insert anywhere
        // ends in /1.
        rows[it] = ContentValues(values)
        val resolver = shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver)
        resolver.registerInputStreamSupplier(it) { file(it).inputStream() }
        // Append mode, so a resumed download continues after the partial bytes already in the
        // file.
        resolver.registerOutputStreamSupplier(it) { FileOutputStream(file(it), true) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        // Merges the values into a known row; the return value is 1 either way.
        rows[uri]?.putAll(values)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        // The file goes first, then the row; the count is 1 only if a row was really removed.
        file(uri).delete()
        return if (rows.remove(uri) != null) 1 else 0
    }
}
