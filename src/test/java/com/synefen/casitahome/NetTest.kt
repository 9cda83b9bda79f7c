package com.synefen.casitahome

import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import com.synefen.casitahome.stubs.WeatherStub
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Weather, photo sync and updates against servers on loopback: the weather stand-in and rclone. */
class NetTest : TvHost() {
    private val servers = ArrayList<() -> Unit>()
    private val remote = Files.createTempDirectory("dav").toFile()

    @After
    fun stop() = servers.forEach { it() }

    /** Serves [remote] over WebDAV with basic auth under [base]; gives the folder's address. */
    private fun dav(base: String = "/remote.php/dav"): String {
        val port = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder("rclone", "serve", "webdav", remote.path, "--addr", "127.0.0.1:$port",
            "--user", "tv", "--pass", "pw", "--baseurl", base).start()
        servers += { p.destroy() }
        repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100) }
        return "http://127.0.0.1:$port$base"
    }

    private fun put(name: String, text: String) = File(remote, name).apply { parentFile.mkdirs(); writeText(text) }

    private fun weather(c: Double, rise: String, set: String) =
        WeatherStub(c, 0, 24.4, 13.5, rise, set).start().also { servers += { it.stop() } }.url

    @Test
    fun weatherShowsTheForecastInTheUnitAskedAndSunTimesSetTheDimming() {
        home { weatherUrl = weather(21.6, "00:00", "24:00"); overlayPercent = 40; overlayNightPercent = 80 }
        val text = (root.getChildAt(3) as android.view.ViewGroup).getChildAt(2) as TextView
        settle { text.text == "☀  22°   H 24°  L 14°" }
        assertEquals(102, (root.getChildAt(2).background as ColorDrawable).color ushr 24)
        ctl.pause()
        Config(app).load().apply { weatherUrl = weather(-1.0, "23:59", "23:59"); fahrenheit = true }.save()
        ctl.resume()
        settle { text.text == "☀  30°   H 76°  L 56°" }
        assertEquals(204, (root.getChildAt(2).background as ColorDrawable).color ushr 24)
        // A failed fetch keeps the old text.
        ctl.pause()
        Config(app).load().apply { weatherUrl = "http://127.0.0.1:9/" }.save()
        ctl.resume(); Thread.sleep(500); idle()
        assertEquals("☀  30°   H 76°  L 56°", text.text)
    }

    @Test
    fun photoSyncRunsOnResumeAndTheBackdropTakesTheSyncedPhotos() {
        put("photos/harbour.jpg", "jpeg")
        home { webdavUrl = dav() + "/photos"; webdavUser = "tv"; webdavPass = "pw" }
        settle { ShadowLog.getLogsForTag("CasitaHome").any { it.msg == "photos: 1 in folder, 1 new, 0 removed" } }
        assertEquals("jpeg", File(PhotoSync.dir(app), "harbour.jpg").readText())
    }

    @Test
    fun photoSyncMirrorsTheFolderAndKeepsLocalPhotosWhenTheListingFails() {
        put("photos/my & photo.jpg", "new"); put("photos/kept.png", "remote"); put("photos/notes.txt", "x")
        val local = PhotoSync.dir(app)
        File(local, "kept.png").writeText("local"); File(local, "gone.jpg").writeText("old")
        File(local, "half.jpg.part").writeText("p")
        val cfg = Config(app).apply { webdavUrl = dav() + "/photos/"; webdavUser = "tv"; webdavPass = "pw" }
        assertEquals("photos: 2 in folder, 1 new, 2 removed", PhotoSync.run(app, cfg))
        assertEquals(setOf("my & photo.jpg", "kept.png"), local.list()!!.toSet())
        assertEquals("new", File(local, "my & photo.jpg").readText())
        assertEquals("local", File(local, "kept.png").readText())
        cfg.webdavPass = "wrong"
        assertEquals("list failed: HTTP 401", PhotoSync.run(app, cfg))
        assertEquals(2, local.list()!!.size)
        assertEquals("no photo source set", PhotoSync.run(app, Config(app)))
    }

    @Test
    fun checkForUpdatesAsksThenDownloadsAndInstallsTheNewerVersion() {
        put("update/feed.json", """{"versionCode": 12, "versionName": "1.2", "apk": "casita-1.2.apk"}""")
        put("update/casita-1.2.apk", "apk bytes")
        home { updateUrl = dav() + "/update/feed.json"; webdavUser = "tv"; webdavPass = "pw" }
        setting("Check for updates")
        settle { menu() == listOf("Update now", "Later") }
        pick("Update now")
        // The installer session is committed and the receiver handles the status it sends.
        settle { ShadowLog.getLogsForTag("CasitaHome").any { it.msg.startsWith("update ") } }
        assertEquals("apk bytes", File(app.cacheDir, "update.apk").readText())
        assertEquals("Downloading update…", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun updaterOffersOnlyANewerVersionAndSendsCredentialsOnlyToDavPaths() {
        put("update/feed.json", """{"versionCode": 11, "apk": "casita.apk"}""")
        home()
        var download = {}
        fun check(url: String): String {
            val cfg = Config(app).apply { updateUrl = url; webdavUser = "tv"; webdavPass = "pw" }
            val toasts = ShadowToast.shownToastCount()
            var offered = false
            Updater.check(act, cfg, true) { _, _, go -> offered = true; download = go }
            settle { ShadowToast.shownToastCount() > toasts || offered }
            return if (offered) "offered" else ShadowToast.getTextOfLatestToast()
        }
        assertEquals("Casita Home is up to date", check(dav() + "/update/feed.json"))
        assertEquals("Update check failed", check(dav("/files") + "/update/feed.json"))
        put("update/feed.json", """{"versionCode": 12, "apk": "casita.apk"}""")
        assertEquals("offered", check(dav("/public.php/webdav") + "/update/feed.json"))
        // A package on another host gets no credentials, though its path is a DAV path.
        put("update/feed.json", """{"versionCode": 12, "apk": "${dav().replace("127.0.0.1", "localhost")}/update/a.apk"}""")
        put("update/a.apk", "apk bytes")
        assertEquals("offered", check(dav() + "/update/feed.json")); download()
        settle { ShadowToast.getTextOfLatestToast() == "Update download failed" }
    }
}
