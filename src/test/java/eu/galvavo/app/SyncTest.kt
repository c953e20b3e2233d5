/*
 * Drives MainActivity under Robolectric against a real server process from StandIn, while
 * PhoneFilesProvider serves a temporary folder as the phone's photos and document tree. The setup
 * rule starts the server, installs a synchronous test WorkManager, stores the server URL, API key
 * and completed-wizard flag so the app opens past setup, and registers the provider; RuleChain
 * makes all of this happen before the compose rule launches the activity. Tests tap controls by
 * their text, prepare or read server state over its HTTP API with pc(), check files in the
 * server's data folder, and call workers or sync functions directly where the UI adds nothing.
 */
package eu.galvavo.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

/**
 * Authority of the document provider; pickTree and the folder-picker result build their tree URIs
 * with it, so file() resolves those URIs against root.
 */
private const val Docs = "eu.galvavo.test.documents"

/** Phone storage for the tests: MediaStore photos (authority "media", files in root/DCIM) and a document tree under root. */
class PhoneFilesProvider : ContentProvider() {
    /**
     * Shared by both registered provider instances; setup assigns it before registering them, and
     * because it is lateinit any call reaching it earlier throws.
     */
    companion object { lateinit var root: File }

    /**
     * Sorted by path so the order is stable across calls and doubles as the 1-based media id: the
     * first sorted photo is id 1, the second id 2. A missing DCIM folder gives an empty list
     * rather than null.
     */
    private fun photos() = File(root, "DCIM").listFiles().orEmpty().sorted()
    /**
     * Media URIs end in that id, so a URI ending "/2" maps to index 1 of photos(); a non-numeric
     * or out-of-range segment throws. Other URIs carry a document id that is a path relative to
     * root, the same form query() writes into COLUMN_DOCUMENT_ID, so ids round-trip.
     */
    private fun file(uri: Uri) =
        if (uri.authority == "media") photos()[uri.lastPathSegment!!.toInt() - 1] else File(root, DocumentsContract.getDocumentId(uri))
    /**
     * The type comes only from being a folder or having the .jpg suffix; every other file, a .png
     * included, is reported as text/plain.
     */
    private fun mime(f: File) = if (f.isDirectory) Document.MIME_TYPE_DIR else if (f.name.endsWith(".jpg")) "image/jpeg" else "text/plain"

    /**
     * Builds each answer from the live files, so changes a test makes to the folder between calls
     * show up in the next query.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // With no projection only the name and size columns are returned.
        val columns = projection ?: arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE)
        val files = when {
            // A three-segment media URI is taken as the whole photo collection; a URI ending in
            // "children" lists the sorted contents of the resolved folder, empty if it is not a
            // folder; anything else is one row for the resolved file.
            uri.authority == "media" && uri.pathSegments.size == 3 -> photos()
            uri.lastPathSegment == "children" -> file(uri).listFiles().orEmpty().sorted()
            else -> listOf(file(uri))
        }
        return MatrixCursor(columns).apply {
            files.forEach { f ->
                addRow(columns.map {
                    // Columns are filled in the order requested; "_id" is the 1-based photo
                    // position, which comes out 0 for files outside DCIM since indexOf returns -1,
                    // and unknown columns are null.
                    when (it) {
                        "_id" -> photos().indexOf(f) + 1
                        Document.COLUMN_DOCUMENT_ID -> f.relativeTo(root).path
                        Document.COLUMN_DISPLAY_NAME -> f.name
                        Document.COLUMN_SIZE -> f.length()
                        Document.COLUMN_MIME_TYPE -> mime(f)
                        else -> null
                    }
                })
            }
        }
    }

    /**
     * Opened read-only whatever mode is passed.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = mime(file(uri))
    override fun onCreate() = true
    /**
     * Writes are not supported: insert gives no URI, and update and delete report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

// A tall screen keeps every Sync tab panel composed in the lazy grid.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h6000dp")
class SyncTest {
    /**
     * Assigned in setup.before, so each test gets its own server and data folder.
     */
    private lateinit var s: StandIn
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Created per test, because JUnit builds a new SyncTest instance for every test method.
     */
    private val phone: File = Files.createTempDirectory("phone").toFile()

    /**
     * Order inside before() matters: the server must be running before its URL and key are stored,
     * and WorkManager must be replaced before the activity can schedule work.
     */
    private val setup = object : ExternalResource() {
        override fun before() {
            s = StandIn.start()
            // SynchronousExecutor runs work on the calling thread instead of a background pool,
            // once the test driver releases it.
            WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            context.getSharedPreferences("galvavo_preferences", Context.MODE_PRIVATE).edit()
                .putString("base_url", s.baseUrl).putString("api_key", s.apiKey).putBoolean("setup_wizard_completed", true).commit()
            PhoneFilesProvider.root = phone
            // The same class is registered under "media" and under Docs, both answering from the
            // shared root.
            Robolectric.setupContentProvider(PhoneFilesProvider::class.java, "media")
            Robolectric.setupContentProvider(PhoneFilesProvider::class.java, Docs)
        }

        // Runs after the compose rule has closed the activity, because setup is the outer rule.
        override fun after() {
            s.stop()
            phone.deleteRecursively()
        }
    }
    /**
     * Not a rule on its own; it takes effect only through the chain below, inside setup.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    /**
     * Polls up to 15 seconds until an enabled node contains the text anywhere; matching but
     * disabled nodes keep it waiting, and a timeout fails the test.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits with a substring match, then clicks the first node whose text matches exactly, and
     * waits for idle so the next step sees the outcome.
     */
    private fun tap(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * Clicks the "Senkron" tab without waiting, then taps "Yenile" and "Detaylar" in that order
     * when asked.
     */
    private fun openSync(details: Boolean = false, refresh: Boolean = false) {
        compose.onAllNodesWithText("Senkron").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        if (refresh) tap("Yenile")
        if (details) tap("Detaylar")
    }

    /**
     * Grants through Robolectric's application shadow, so the app's permission checks pass without
     * any dialog.
     */
    private fun grant(vararg permissions: String) = shadowOf(context as Application).grantPermissions(*permissions)

    /**
     * single() fails the test when the unique work name has no entry or more than one.
     */
    private fun work(name: String): WorkInfo = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()

    /**
     * Calls the server directly with the app's API key; a body is sent as JSON, and a status of
     * 400 or above makes inputStream throw an IOException.
     */
    private fun pc(method: String, path: String, body: String? = null): String {
        val c = URL(s.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("X-Api-Key", s.apiKey)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return c.inputStream.bufferedReader().readText()
    }

    /**
     * Pairs a device by id and name on the server, giving the app a device to list once it loads
     * management data.
     */
    private fun register(id: String, name: String) = pc("POST", "/api/pairing/register", """{"deviceId":"$id","deviceName":"$name"}""")

    /**
     * Stores the tree URI and label the folder picker would save, so workers and sync functions
     * find a chosen folder without the UI.
     */
    private fun pickTree(label: String) = context.getSharedPreferences("galvavo_preferences", Context.MODE_PRIVATE).edit()
        .putString("document_sync_tree_uri", DocumentsContract.buildTreeDocumentUri(Docs, label).toString())
        .putString("document_sync_tree_label", label).commit()

    /**
     * Reads the body text of the notification posted under this id; the !! fail the test when none
     * was posted.
     */
    private fun notification(id: Int) =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(id)!!.extras.getString("android.text")!!

    @Test
    fun cameraBackupSwitchSchedulesTheWorkerThatUploadsNewPhotos() {
        grant(Manifest.permission.READ_MEDIA_IMAGES)
        File(phone, "DCIM").mkdirs()
        // A 300-byte photo not present on the PC.
        File(phone, "DCIM/IMG_1.jpg").writeBytes(ByteArray(300) { 7 })
        // The PC holds another photo under this one's name, so the backup is saved as "ayni-ad (2).jpg".
        File(phone, "DCIM/ayni-ad.jpg").writeBytes(ByteArray(5000))
        File(s.dataDir, "camera-roll/ayni-ad.jpg").writeBytes(ByteArray(100))
        openSync()
        tap("Otomatik kamera yedeği")
        // Switching backup on leaves one unique job that requires an unmetered network.
        val info = work(CameraBackupWorkName)
        assertEquals(NetworkType.UNMETERED, info.constraints.requiredNetworkType)
        // Marks the job's constraints and period delay as met, so the test driver starts it now.
        WorkManagerTestInitHelper.getTestDriver(context)!!.run { setAllConstraintsMet(info.id); setPeriodDelayMet(info.id) }
        compose.waitUntil(15_000) { File(s.dataDir, "camera-roll/IMG_1.jpg").exists() }
        // The summary is written after the uploads; "2" counts both photos sent in this pass.
        compose.waitUntil(5_000) { loadAutoBackupSnapshot(context).lastSummary.startsWith("2 fotograf") }
        assertTrue(File(s.dataDir, "camera-roll/ayni-ad (2).jpg").exists())
        // The next pass sends neither photo again.
        runBlocking { TestListenableWorkerBuilder<CameraBackupWorker>(context).build().doWork() }
        // Exact summary of a pass that sends nothing new.
        assertEquals("Yeni fotograf yok, 2 zaten vardı.", loadAutoBackupSnapshot(context).lastSummary)
        // A second upload of ayni-ad.jpg would land as "(3)", so its absence shows the photo was
        // not sent again.
        assertFalse(File(s.dataDir, "camera-roll/ayni-ad (3).jpg").exists())
        // Tapping the switch again turns backup off and cancels the unique job.
        tap("Otomatik kamera yedeği")
        assertEquals(WorkInfo.State.CANCELLED, work(CameraBackupWorkName).state)
    }

    @Test
    fun documentFolderIsPickedScheduledAndSyncedNow() {
        File(phone, "notes/sub").mkdirs()
        File(phone, "notes/a.txt").writeText("alpha")
        File(phone, "notes/sub/b.txt").writeText("beta")
        openSync()
        tap("Senkron ayarları")
        tap("Klasör seç")
        // The folder button starts ACTION_OPEN_DOCUMENT_TREE for a result; Robolectric records the
        // intent instead of showing a picker.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // Answers as the picker would, with a tree URI on the Docs authority for "notes".
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri(Docs, "notes")))
        waitFor("Seçili klasör: notes")
        tap("Belge klasörü senkronu")
        // Turning folder sync on leaves its unique job enqueued until its constraints are met.
        assertEquals(WorkInfo.State.ENQUEUED, work(DocumentSyncWorkName).state)
        tap("Belgeleri senkronla")
        // a.txt and sub/b.txt are both new to the PC, so the count is 2.
        waitFor("2 yeni")
        // The subfolder path is kept under documents/notes on the PC.
        assertEquals("beta", File(s.dataDir, "documents/notes/sub/b.txt").readText())
    }

    @Test
    fun documentSyncWorkerNotifiesItsResultAndFailsWithoutRetryWhenNoFolderIsChosen() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        // With no folder chosen the worker returns Failure rather than Retry and still posts
        // notification 2002.
        val failed = runBlocking { TestListenableWorkerBuilder<DocumentFolderSyncWorker>(context).build().doWork() }
        assertTrue(failed is ListenableWorker.Result.Failure)
        assertEquals("Belge senkron klasoru secilmedi.", notification(2002))
        configureDocumentSync(context, enabled = true, wifiOnly = true, chargingOnly = false, batteryNotLow = true)
        // Enabling sync schedules no job while no tree is stored.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork(DocumentSyncWorkName).get().isEmpty())
        File(phone, "inbox").mkdirs()
        File(phone, "inbox/c.txt").writeText("gamma")
        pickTree("inbox")
        val done = runBlocking { TestListenableWorkerBuilder<DocumentFolderSyncWorker>(context).build().doWork() }
        assertTrue(done is ListenableWorker.Result.Success)
        // The text names the mode, the folder label and one new file.
        assertEquals("Yerel modunda inbox klasoru senkron tamam: 1 yeni.", notification(2002))
    }

    @Test
    fun documentSyncOverwritesKeepsConflictsAndDeletesRemoteLeftoversOnThePc() {
        File(phone, "work").mkdirs()
        File(phone, "work/a.txt").writeText("one")
        File(phone, "work/b.txt").writeText("bee")
        pickTree("work")
        // The first pass uploads both files.
        runBlocking { executeDocumentFolderSync(context) }
        File(phone, "work/a.txt").writeText("changed")
        File(phone, "work/b.txt").delete()
        // a.txt now differs from the PC copy; with default options it counts as one conflict and
        // the PC keeps "one".
        assertEquals(1, runBlocking { executeDocumentFolderSync(context) }.conflictCount)
        assertEquals("one", File(s.dataDir, "documents/work/a.txt").readText())
        saveDocumentSyncOptions(context, overwriteRemote = true, deleteRemote = true)
        val result = runBlocking { executeDocumentFolderSync(context) }
        // a.txt is overwritten and the PC's b.txt, gone from the phone, is deleted: one of each.
        assertEquals(listOf(1, 1), listOf(result.overwrittenCount, result.deletedCount))
        assertEquals("changed", File(s.dataDir, "documents/work/a.txt").readText())
        assertFalse(File(s.dataDir, "documents/work/b.txt").exists())
    }

    @Test
    fun remoteDeletesAreCappedAtTwentyAndOnlyWithTheOption() {
        // 25 paths that exist only on the PC.
        val remote = (1..25).associate { "old$it.txt" to 1L }
        // Without deleteRemote nothing is deleted, even with overwriteRemote on.
        assertTrue(planDocumentSync(emptyList(), remote, overwriteRemote = true, deleteRemote = false).deletePaths.isEmpty())
        val plan = planDocumentSync(emptyList(), remote, overwriteRemote = false, deleteRemote = true)
        // With it, 20 are deleted and the other 5 are counted as protected: 25 = 20 + 5.
        assertEquals(listOf(20, 5), listOf(plan.deletePaths.size, plan.protectedDeleteCount))
    }

    @Test
    fun backgroundSyncRetriesOnlyNetworkAndTransientHttpFailures() {
        // Only I/O errors and 503 answers from the local server or the mobile bridge are retried;
        // 404s, the relay's 401 and state errors are not.
        assertTrue(shouldRetryBackgroundSync(IOException("offline")))
        assertTrue(shouldRetryBackgroundSync(LocalHttpException(503, "/api", "", null, "busy")))
        assertFalse(shouldRetryBackgroundSync(LocalHttpException(404, "/api", "", null, "gone")))
        assertFalse(shouldRetryBackgroundSync(RelayHttpException(401, "/api", "", "login")))
        assertFalse(shouldRetryBackgroundSync(IllegalStateException("not configured")))
        assertTrue(shouldRetryBackgroundSync(MobileBridgeHttpException(503, "")))
        assertFalse(shouldRetryBackgroundSync(MobileBridgeHttpException(404, "")))
    }

    @Test
    fun managementDataIsLoadedFromThePc() {
        register("tablet-1", "Tablet")
        // Refreshing loads the data from the PC, and the details show the device list and status
        // sections.
        openSync(details = true, refresh = true)
        waitFor("Tablet")
        waitFor("Kamera Rulosu:")
        waitFor("Genel durum:")
        tap("Tanılamayı yenile")
        waitFor("Tanilama raporu guncellendi")
    }

    @Test
    fun managementDataComesOverTheRelay() {
        // The relay account is created on the same server, which also answers the relay endpoints.
        pc("POST", "/api/auth/register", """{"username":"ayse","password":"sifre-123"}""")
        register("tablet-1", "Tablet")
        // Points the relay settings at the same server with that account and its device id.
        context.getSharedPreferences("galvavo_preferences", Context.MODE_PRIVATE).edit().putBoolean("use_relay", true)
            .putString("relay_url", s.baseUrl).putString("relay_username", "ayse").putString("relay_password", "sifre-123")
            .putString("relay_device_id", s.deviceId).commit()
        // Restarts the activity so it picks up relay mode from the stored settings.
        compose.activityRule.scenario.recreate()
        openSync(details = true, refresh = true)
        waitFor("Son güvenlik olayı: Cihaz eslesmesi bildirildi")
        waitFor("Kamera Rulosu:")
    }

    @Test
    fun pairedDeviceIsRevokedAndThenAllOthers() {
        register("tablet-1", "Tablet")
        // Two paired devices, so one remains for "Diğerlerini kaldır".
        register("laptop-1", "Laptop")
        openSync(details = true, refresh = true)
        waitFor("Laptop")
        // The first remove button belongs to Tablet, as the message confirms.
        tap("Erişimi kaldır")
        waitFor("Tablet erisimi kaldirildi.")
        tap("Diğerlerini kaldır")
        // Removal of the others needs this confirmation.
        tap("Evet, kaldır")
        waitFor("1 cihazin erisimi kaldirildi, 0 etkin cihaz kaldi.")
    }

    @Test
    fun securityEventsListIsCleared() {
        // Pairing adds the event the list shows.
        register("tablet-1", "Tablet")
        openSync(details = true, refresh = true)
        waitFor("Cihaz eslesmesi bildirildi")
        tap("Olayları temizle")
        waitFor("Kayıtlı güvenlik olayı yok.")
    }

    @Test
    fun trashEntryIsRestoredThenTheTrashEmptied() {
        File(s.dataDir, "documents/old.txt").writeText("old")
        // Deleting through the API puts old.txt in the server's trash.
        pc("POST", "/api/libraries/documents/delete", """{"paths":["old.txt"]}""")
        openSync(details = true, refresh = true)
        tap("Geri yükle")
        waitFor("old.txt geri yuklendi")
        assertTrue(File(s.dataDir, "documents/old.txt").exists())
        // Trashes old.txt again; "Yenile" then makes the app see the new entry before it empties
        // the trash.
        pc("POST", "/api/libraries/documents/delete", """{"paths":["old.txt"]}""")
        tap("Yenile")
        tap("Çöpü boşalt")
        tap("Kalıcı olarak sil")
        waitFor("Cop kutusu bosaltildi: 1 dosya")
        // The server's trash list is an empty JSON array afterwards.
        assertEquals("[]", pc("GET", "/api/trash").trim())
    }

    @Test
    fun thumbnailCacheOfThePcIsCleared() {
        val image = java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB)
        javax.imageio.ImageIO.write(image, "png", File(s.dataDir, "camera-roll/p.png"))
        // Asking for a thumbnail fills the server's cache under .standin/thumbs.
        pc("GET", "/api/libraries/camera-roll/thumbnail?path=p.png&width=32")
        openSync(details = true, refresh = true)
        tap("Önbelleği temizle")
        waitFor("Onizleme onbellegi temizlendi")
        // orEmpty covers the cache folder being gone, since list() then returns null.
        assertTrue(File(s.dataDir, ".standin/thumbs").list().orEmpty().isEmpty())
    }

    @Test
    fun syncCentreShowsTheSavedBackupAndTheWorkQueue() {
        openSync()
        // Backup is switched on directly, not through the UI, and "Durumu yenile" makes the tab
        // show it.
        configureAutoBackup(context, enabled = true, wifiOnly = true, chargingOnly = false, batteryNotLow = true)
        tap("Durumu yenile")
        waitFor("Kamera yedegi acik")
        waitFor("2 zamanlanmis arka plan isi")
    }

    @Test
    fun notificationPermissionIsAskedAndATestNotificationSent() {
        openSync(details = true)
        waitFor("Bildirim izni yok.")
        tap("İzin iste")
        // Robolectric records the permission request instead of showing a dialog.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        grant(Manifest.permission.POST_NOTIFICATIONS)
        // Delivers the answer by hand; 0 is PackageManager.PERMISSION_GRANTED.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        waitFor("Bildirim izni var.")
        tap("Test bildirimi")
        // The test notification is posted under id 2003.
        assertEquals("Senkron bildirimleri bu telefonda gorunuyor.", notification(2003))
    }

    @Test
    fun notificationPermissionGrantedInTheSettingsShowsOnResume() {
        openSync(details = true)
        waitFor("Bildirim izni yok.")
        // The permission is granted while the activity is stopped, so only the return to RESUMED
        // can reveal it.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        grant(Manifest.permission.POST_NOTIFICATIONS)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Bildirim izni var.")
    }

    @Test
    fun appLockIsEnabledWithTheDeviceCredentialAndRelocksInTheBackground() {
        // A secure device lock lets the app offer the credential-based lock.
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        openSync(details = true)
        tap("Cihaz kilidiyle aç")
        val prompt = shadowOf(compose.activity).nextStartedActivityForResult
        // The app asks the system to confirm the device credential; an OK result turns the lock
        // on.
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", prompt.intent.action)
        shadowOf(compose.activity).receiveResult(prompt.intent, Activity.RESULT_OK, null)
        waitFor("Uygulama kilidi etkinlestirildi.")
        // Going to the background and back locks the app again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        waitFor("Uygulama kilitli")
        compose.onAllNodesWithText("Kilidi aç").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        val unlock = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(unlock.intent, Activity.RESULT_OK, null)
        // An OK result from the unlock prompt removes the lock overlay.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Uygulama kilitli").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun screenProtectionSetsAndClearsFlagSecure() {
        openSync(details = true)
        tap("Ekran koruması")
        // The first tap sets FLAG_SECURE on the window.
        assertTrue(compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        tap("Ekran koruması")
        assertEquals(0, compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        // The second tap clears the flag and stores the option as off.
        assertFalse(loadScreenProtectionEnabled(context))
    }
}
