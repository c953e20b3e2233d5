/*
 * Drives MainActivity end to end against one server from StandIn.start(), shared by the whole
 * class. Tests put remote files straight into server.dataDir and check uploads by finding files
 * there. launch writes the preferences before each activity starts. waitFor, waitGone and waitFile
 * poll for up to 10 seconds, because loads and uploads finish asynchronously. Picker results and
 * started intents go through Robolectric shadows. The last tests call filterAndSort, the path
 * helpers and uploadUris directly, and GalleryCameraRoll supplies camera-roll rows for the backup
 * test.
 */
package eu.galvavo.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.core.content.FileProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Gallery, documents and offline copies (J7-J11, J13-J18) through MainActivity against the stand-in.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class GalleryTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * A getter, so each access fetches the current application context instead of keeping one from
     * an earlier test.
     */
    private val app: Context get() = ApplicationProvider.getApplicationContext()

    companion object {
        // Set in @BeforeClass and shared, so files written into its dataDir by one test are still
        // there for later tests; j7 keeps its files under paging/ and launches with that folder.
        private lateinit var server: StandIn
        // Decoded once; these bytes are the default content for both remote() and localFile().
        val png: ByteArray = Base64.getDecoder()
            .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

        @BeforeClass @JvmStatic fun start() { server = StandIn.start() }
        @AfterClass @JvmStatic fun stop() = server.stop()
    }

    @Before
    fun reset() {
        // Gives each test a fresh test WorkManager, so work the app enqueues goes to an instance
        // that belongs to this test.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // FileProvider keeps the first test's filesDir in a static cache; every Robolectric test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * name may contain folders, such as "paging/g007.png"; the parent folders are created before
     * the bytes are written.
     */
    private fun remote(library: String, name: String, bytes: ByteArray = png) =
        File(server.dataDir, "$library/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    private fun launch(
        intent: Intent = Intent(app, MainActivity::class.java),
        relay: Boolean = false,
        folder: String = "",
    ): ActivityScenario<MainActivity> {
        // Every launch overwrites the same keys, so a test without relay writes use_relay = false
        // and an empty folder_path unless it passes them.
        val prefs = app.getSharedPreferences("galvavo_preferences", Context.MODE_PRIVATE).edit()
            .putString("base_url", server.baseUrl).putString("api_key", server.apiKey).putString("folder_path", folder)
            .putBoolean("setup_wizard_completed", true).putBoolean("use_relay", relay)
        // The relay account is registered on the server before the activity starts, and the
        // server's deviceId is stored, so the app can log in through the relay at once.
        if (relay) {
            runBlocking { GalvaVoRepository.relayRegister(server.baseUrl, "ayse", "parola123") }
            prefs.putString("relay_url", server.baseUrl).putString("relay_username", "ayse")
                .putString("relay_password", "parola123").putString("relay_device_id", server.deviceId)
        }
        // commit, not apply, so the values are on disk before the activity reads them.
        prefs.commit()
        return ActivityScenario.launch(intent)
    }

    /**
     * Text matches must also be enabled, so a button disabled while busy does not count yet; a
     * content-description match ignores enabled, and substring allows partial status lines such as
     * "2 fotograf yüklendi".
     */
    private fun waitFor(text: String, description: Boolean = false, substring: Boolean = false) = compose.waitUntil(10_000) {
        (if (description) compose.onAllNodesWithContentDescription(text) else compose.onAllNodes(hasText(text, substring) and isEnabled()))
            .fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Counts every node with the text, enabled or not, so the text must be fully gone.
     */
    private fun waitGone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Also needs a length above zero, so a file that has been created but not yet written does not
     * end the wait.
     */
    private fun waitFile(file: File) = compose.waitUntil(10_000) { file.isFile && file.length() > 0 }
    /**
     * onNode expects exactly one clickable node with the label, which picks the tab button out of
     * other texts with the same label.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()
    private fun search(query: String) {
        // The toolbar actions are disabled while a list loads.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Ara") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Ara").performClick()
        // Assumes the search field is the only text input on screen at that moment.
        compose.onNode(hasSetTextAction()).performTextInput(query)
    }

    /** Hands a picker result to the last activity the app started for a result. */
    private fun handResult(scenario: ActivityScenario<MainActivity>, action: String, data: Intent) = scenario.onActivity {
        // generateSequence drains the started-for-result queue until it returns null; last then
        // takes the newest request with the action and throws if there is none.
        val shadow = shadowOf(it)
        val request = generateSequence { shadow.nextStartedActivityForResult }.last { r -> r.intent.action == action }
        // The result is delivered against the request's own intent, so the activity matches it to
        // the launcher that asked for it.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    private fun started(scenario: ActivityScenario<MainActivity>): Intent {
        var intent: Intent? = null
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        // !! throws at once if the app started no activity.
        return intent!!
    }

    private fun localFile(name: String, bytes: ByteArray = png) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun j7GalleryListsSearchesAndPagesByNinety() {
        (0..90).forEach { remote("camera-roll", "paging/g%03d.png".format(it)) }
        // Not an image, so it must not count toward the 91 in the header.
        remote("camera-roll", "paging/not-a-photo.txt", "x".toByteArray())
        launch(folder = "/paging/").use {
            waitFor("91 fotoğraf yüklü")
            // The button lies below the first page of 90, so it has to be scrolled into view
            // before the click.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Daha fazla"))
            compose.onNodeWithText("Daha fazla").performClick()
            // The button disappears once the 91st photo has loaded and no page is left.
            waitGone("Daha fazla")
            // Back to the top so the toolbar's Ara action is reachable again.
            compose.onNode(hasScrollAction()).performScrollToIndex(0)
            search("g007")
            compose.onNodeWithContentDescription("g007.png").assertExists()
            // An empty g008 result shows the search filtered the grid instead of only scrolling
            // it.
            assertTrue(compose.onAllNodesWithContentDescription("g008.png").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun j7GalleryLoadsThroughTheRelay() {
        remote("camera-roll", "relay-photo.png")
        // Passes once the photo's thumbnail, reached through the relay login that launch sets up,
        // is in the tree.
        launch(relay = true).use { waitFor("relay-photo.png", description = true) }
    }

    /**
     * Waiting for Kapat marks the viewer as open; the thumbnail and the full-screen image share
     * one description, so the last node is taken as the viewer's image.
     */
    private fun openViewer(name: String): SemanticsNodeInteraction {
        waitFor(name, description = true)
        compose.onNodeWithContentDescription(name).performClick()
        waitFor("Kapat")
        return compose.onAllNodesWithContentDescription(name).onLast()
    }

    @Test
    fun j8PhotoOpensFullScreenAndPinchZooms() {
        remote("camera-roll", "zoom.png")
        launch().use {
            val image = openViewer("zoom.png")
            // Maps the node's right and left edges to root coordinates; the difference includes
            // any drawing scale, while the layout size alone would not change on a zoom.
            fun shownWidth() = image.fetchSemanticsNode().layoutInfo.coordinates.let {
                it.localToRoot(Offset(it.size.width.toFloat(), 0f)).x - it.localToRoot(Offset.Zero).x
            }
            val before = shownWidth()
            // Each finger moves from 20 px to 150 px off centre, so the spread grows from 40 px to
            // 300 px, 7.5 times; the test asks only for more than twice the width.
            image.performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(150f, 0f), center + Offset(20f, 0f), center + Offset(150f, 0f)) }
            compose.waitForIdle()
            assertTrue(shownWidth() > before * 2)
            compose.onNodeWithText("Kapat").performClick()
            waitGone("Kapat")
        }
    }

    @Test
    fun j9FavouriteIsSavedOnThePcAndShown() {
        remote("camera-roll", "fav.png")
        launch().use {
            openViewer("fav.png")
            compose.onNodeWithText("Favorilere ekle").performClick()
            waitFor("Favoriden çıkar")
            // The flag is read back from the server through the repository, not from the UI, to
            // show it was stored remotely.
            val listed = runBlocking { GalvaVoRepository.fetchFiles(server.baseUrl, server.apiKey, "camera-roll", "") }
            assertTrue(listed.first { it.name == "fav.png" }.isFavorite)
        }
    }

    @Test
    fun j10PickedPhotosAreUploaded() {
        launch(folder = "/Yazlık Fotoğrafları/").use {
            waitFor("Ekle")
            compose.onNodeWithText("Ekle").performClick()
            // The picker intent was started by the Ekle tap, so the result can only be handed over
            // after it.
            handResult(it, Intent.ACTION_OPEN_DOCUMENT, Intent().setData(Uri.fromFile(localFile("Deniz Kenarı.png"))))
            waitFile(File(server.dataDir, "camera-roll/Yazlık Fotoğrafları/Deniz Kenarı.png"))
            waitFor("Deniz Kenarı.png", description = true)
        }
    }

    @Test
    fun j11CameraRollBackupAsksPermissionThenUploadsNewPhotos() {
        // The list index is each photo's row id; its bytes are registered under
        // EXTERNAL_CONTENT_URI/<index>, the uri the provider's rows point to.
        GalleryCameraRoll.photos = listOf(localFile("IMG_0001.jpg"), localFile("IMG_0002.jpg"))
        GalleryCameraRoll.photos.forEachIndexed { id, file ->
            shadowOf(app.contentResolver).registerInputStreamSupplier(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$id")) { file.inputStream() }
        }
        // Registered under MediaStore's authority, so the app's camera-roll queries reach
        // GalleryCameraRoll.
        Robolectric.setupContentProvider(GalleryCameraRoll::class.java, MediaStore.AUTHORITY)
        launch().use { scenario ->
            waitFor("Yedekle")
            compose.onNodeWithText("Yedekle").performClick()
            scenario.onActivity {
                // Grants everything the app asked for and then replays the callback; IntArray's
                // zeros equal PERMISSION_GRANTED for each permission.
                val request = shadowOf(it).lastRequestedPermission
                shadowOf(it.application).grantPermissions(*request.requestedPermissions)
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
            }
            // IMG_0002.jpg is the second of the two photos, so its arrival means both were sent.
            waitFile(File(server.dataDir, "camera-roll/IMG_0002.jpg"))
            waitFor("2 fotograf yüklendi", substring = true)
            // The same summary must also be stored in the saved backup snapshot, not only shown.
            assertTrue(loadAutoBackupSnapshot(app).lastSummary.startsWith("2 fotograf"))
        }
    }

    @Test
    fun j13DocumentsListAndSearch() {
        remote("documents", "rapor.pdf"); remote("documents", "notlar.txt")
        launch().use {
            tab("Dosyalar")
            waitFor("rapor.pdf")
            waitFor("notlar.txt")
            // "rap" matches rapor.pdf only, so notlar.txt must leave the list.
            search("rap")
            waitGone("notlar.txt")
            compose.onNodeWithText("rapor.pdf").assertExists()
        }
    }

    @Test
    fun j14PickedDocumentsAreUploaded() {
        launch().use {
            tab("Dosyalar")
            waitFor("Ekle")
            compose.onNodeWithText("Ekle").performClick()
            handResult(it, Intent.ACTION_OPEN_DOCUMENT, Intent().setData(Uri.fromFile(localFile("Toplantı Notu.txt", "metin".toByteArray()))))
            waitFile(File(server.dataDir, "documents/Toplantı Notu.txt"))
            waitFor("Toplantı Notu.txt")
        }
    }

    @Test
    fun j15DocumentIsDownloadedToThePickedPlace() {
        remote("documents", "indir.txt", "icerik".toByteArray())
        val target = File(app.cacheDir, "saved.txt")
        launch().use {
            tab("Dosyalar")
            search("indir")
            waitFor("indir.txt")
            compose.onNodeWithText("İndir").performClick()
            // CREATE_DOCUMENT returns a file uri in cacheDir, and the download is written there.
            handResult(it, Intent.ACTION_CREATE_DOCUMENT, Intent().setData(Uri.fromFile(target)))
            waitFile(target)
            assertEquals("icerik", target.readText())
        }
    }

    @Test
    fun j16SharedFilesAreUploadedToTheirLibrary() {
        // The activity is started with a share intent; EXTRA_STREAM carries the file and image/png
        // routes it to camera-roll.
        val shared = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(localFile("Paylaşılan Fotoğraf.png")))
        launch(shared).use {
            waitFile(File(server.dataDir, "camera-roll/Paylaşılan Fotoğraf.png"))
            waitFor("1 fotograf yüklendi", substring = true)
            // A re-created activity (a rotation) does not send the share again.
            it.recreate()
            waitFor("Ekle")
            assertTrue(compose.onAllNodesWithText("zaten vardı", substring = true).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun j17DocumentIsSavedOfflineAndOpened() {
        remote("documents", "cevrimdisi.txt", "yerel".toByteArray())
        launch().use {
            tab("Dosyalar")
            search("cevrimdisi")
            waitFor("Kaydet")
            compose.onNodeWithText("Kaydet").performClick()
            waitFor("Aç")
            // The offline copy is expected at filesDir/offline/<library>/<name>.
            assertEquals("yerel", File(app.filesDir, "offline/documents/cevrimdisi.txt").readText())
            compose.onNodeWithText("Aç").performClick()
            val opened = started(it)
            assertEquals(Intent.ACTION_VIEW, opened.action)
            // The file is opened through the app's FileProvider authority, not as a raw file uri.
            assertEquals("eu.galvavo.app.fileprovider", opened.data!!.authority)
        }
    }

    @Test
    fun j18OfflineTabListsSharesDeletesRefreshesAndClears() {
        // One file in each library, one of them in a subfolder; the Cihazda tab must count both,
        // which gives 2.
        File(app.filesDir, "offline/camera-roll/a.png").apply { parentFile!!.mkdirs(); writeBytes(png) }
        File(app.filesDir, "offline/documents/alt/b.txt").apply { parentFile!!.mkdirs(); writeText("b") }
        launch().use {
            tab("Cihazda")
            waitFor("2 dosya cihazda hazır")
            // Paylaş is expected to start a chooser, not a direct share.
            compose.onAllNodesWithText("Paylaş").onFirst().performClick()
            val chooser = started(it)
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            compose.onAllNodesWithText("Sil").onFirst().performClick()
            waitFor("1 dosya cihazda hazır")
            // Written straight to disk; the count goes back to 2 only after Yenile reloads the
            // list.
            File(app.filesDir, "offline/documents/c.txt").writeText("c")
            compose.onNodeWithText("Yenile").performClick()
            waitFor("2 dosya cihazda hazır")
            compose.onNodeWithText("Temizle").performClick()
            // After Temizle, the first Sil node is tapped; the test then expects no entries left
            // and the whole offline folder removed.
            compose.onAllNodesWithText("Sil").onFirst().performClick()
            waitFor("Cihazda dosya yok")
            assertFalse(File(app.filesDir, "offline").exists())
        }
    }

    @Test
    fun filterAndSortRules() {
        // Sizes 60, null and 50, with mixed case in the names and extensions, cover the null-size
        // and case cases below.
        val files = listOf(
            RemoteFileItem("b.PDF", "b.PDF", false, 60, "2024-01-02T00:00:00Z", isFavorite = true),
            RemoteFileItem("A.txt", "A.txt", false, null, "2024-01-01T00:00:00Z"),
            RemoteFileItem("c.mp4", "c.mp4", false, 50, "2024-01-03T00:00:00Z"),
        )
        fun names(q: String = "", fav: Boolean = false, mode: FileSortMode = FileSortMode.Newest, type: FileTypeFilter = FileTypeFilter.All) =
            files.filterAndSort(q, fav, mode, type).map { it.name }
        // The default Newest mode puts the latest timestamp first: c.mp4, then b.PDF, then A.txt.
        assertEquals(listOf("c.mp4", "b.PDF", "A.txt"), names())
        assertEquals(listOf("A.txt", "b.PDF", "c.mp4"), names(mode = FileSortMode.Name))
        // Size puts the largest first, 60 before 50, and the null size last.
        assertEquals(listOf("b.PDF", "c.mp4", "A.txt"), names(mode = FileSortMode.Size))
        // " a.T" matches only after the leading space is trimmed and case is ignored, and then it
        // matches "A.txt" alone.
        assertEquals(listOf("A.txt"), names(q = " a.T"))
        assertEquals(listOf("b.PDF"), names(fav = true))
        // "b.PDF" counts as a PDF despite its upper-case extension.
        assertEquals(listOf("b.PDF"), names(type = FileTypeFilter.Pdf))
        assertEquals(listOf("c.mp4"), names(type = FileTypeFilter.Videos))
        // Neither .txt, .PDF nor .mp4 falls under Other, so the result is empty.
        assertEquals(emptyList<String>(), names(type = FileTypeFilter.Other))
    }

    @Test
    fun pathsJoinTheFolderAndOfflineCopiesMatchThem() {
        val item = RemoteFileItem("b.txt", "/b.txt", false, 1, "")
        // A blank folder such as " " adds no prefix, so the path is the name alone, with no
        // leading slash.
        assertEquals("b.txt", item.fullFilePath(" "))
        // "/Telefon/alt/" loses its outer slashes and is joined to the name: "Telefon/alt/b.txt".
        assertEquals("Telefon/alt/b.txt", item.fullFilePath("/Telefon/alt/"))
        offlineFileFor(app, "documents", "Telefon/alt/b.txt").apply { parentFile!!.mkdirs(); writeText("b") }
        val entries = loadOfflineEntries(app)
        assertEquals(listOf("documents" to "Telefon/alt/b.txt"), entries.map { it.libraryId to it.relativePath })
        assertTrue(isOfflineAvailable(mutableStateOf(entries), mutableStateOf("Telefon/alt"), "documents", item))
        assertFalse(isOfflineAvailable(mutableStateOf(entries), mutableStateOf(""), "documents", item))
    }

    @Test
    fun uploadsAreSplitByThePcFileLimitAndTotalled() {
        // The server's own summary is fetched and then forced to one file per request, so two
        // files need two requests.
        val limit = runBlocking { GalvaVoRepository.fetchStorageSummary(server.baseUrl, server.apiKey) }.copy(maxUploadFilesPerRequest = 1)
        val uris = listOf(Uri.fromFile(localFile("p1.png")), Uri.fromFile(localFile("p2.txt", "iki".toByteArray())))
        val message = mutableStateOf("")
        val result = runBlocking {
            // Only the message, server, key and limit states matter here; "batch" is the folder
            // under documents that the files go to.
            uploadUris(
                uris, "documents", app, this, mutableStateOf(false), mutableStateOf(""), mutableStateOf(""), mutableStateOf(""),
                mutableStateOf(""), mutableStateOf(""), mutableStateOf(server.baseUrl), mutableStateOf(server.apiKey), mutableStateOf(0),
                mutableStateOf(SetupCheckState(SetupCheckStatus.Idle, "", "")), message, mutableStateOf(emptyList()),
                "batch", mutableStateOf(limit),
            )
        }
        // One request a file, the second one last, and both counted.
        assertEquals("Yukleniyor (2/2)...", message.value)
        // Both files are counted as uploaded across the two requests.
        assertEquals(2, result.uploaded)
        assertTrue(File(server.dataDir, "documents/batch/p2.txt").isFile)
        // An UploadResult with only its fourth count set, at 2, turns into this "already present"
        // summary.
        assertEquals("Yeni fotograf yok, 2 zaten vardı.", UploadResult(0, 0, 0, 2, 0).summary("fotograf"))
    }
}

/** MediaStore as the phone's camera roll: the given files, one row each (their bytes are registered per uri). */
internal class GalleryCameraRoll : ContentProvider() {
    companion object {
        /**
         * Static, so a test can fill it before Robolectric creates the provider; each index is the
         * row's _ID.
         */
        var photos: List<File> = emptyList()
    }

    override fun onCreate() = true
    /**
     * A collection uri, whose last segment is "media", returns every photo, while ".../media/1"
     * returns only the row for index 1; selection and sort are ignored.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE)).apply {
            photos.forEachIndexed { id, file ->
                if (uri.lastPathSegment == "media" || uri.lastPathSegment == "$id") addRow(arrayOf(id, file.name, file.length()))
            }
        }

    /**
     * Reports image/jpeg for every uri, whatever file is behind it.
     */
    override fun getType(uri: Uri) = "image/jpeg"
    /**
     * Insert, delete and update change nothing here; the rows always come from photos.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
