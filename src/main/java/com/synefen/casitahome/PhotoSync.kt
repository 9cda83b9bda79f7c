/*
 * Keeps a local photos directory matching one remote WebDAV folder and returns a one-line status
 * text. run sends a depth-1 PROPFIND, pulls image file names from the listing's href elements,
 * downloads each missing or empty file, then deletes local files whose names are absent from the
 * listing. dir is the shared location and creates it on each call.
 */
package com.synefen.casitahome

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Mirrors a WebDAV folder: lists the remote folder, downloads only new files,
 * and deletes local files that are no longer in the folder.
 */
object PhotoSync {
    private val exts = listOf(".jpg", ".jpeg", ".png", ".webp")

    fun dir(ctx: Context): File = File(ctx.filesDir, "photos").apply { mkdirs() }

    fun run(ctx: Context, cfg: Config): String {
        if (cfg.webdavUrl.isBlank()) return "no photo source set"
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
        val auth = if (cfg.webdavUser.isNotBlank())
            Credentials.basic(cfg.webdavUser, cfg.webdavPass) else null

        // A trailing slash is forced so base plus an encoded name forms a child URL, e.g.
        // ".../photos" and ".../photos/" both become ".../photos/".
        val base = cfg.webdavUrl.trimEnd('/') + "/"
        val propfind = Request.Builder()
            .url(base)
            .method("PROPFIND", """<?xml version="1.0"?><d:propfind xmlns:d="DAV:"><d:prop><d:getcontentlength/></d:prop></d:propfind>"""
                .toRequestBody("application/xml".toMediaType()))
            .header("Depth", "1")
            .apply { auth?.let { header("Authorization", it) } }
            .build()
        val listing = client.newCall(propfind).execute().use {
            // Returning here happens before the cleanup loop, so a failed listing never deletes
            // local photos.
            if (!it.isSuccessful) return "list failed: HTTP ${it.code}"
            it.body?.string().orEmpty()
        }
        // Only the last path segment is kept; the folder's own href ends in '/', giving an empty
        // name that the extension filter drops.
        val names = Regex("""<d:href>([^<]+)</d:href>""", RegexOption.IGNORE_CASE)
            .findAll(listing)
            .map { Uri.decode(it.groupValues[1].replace("&amp;", "&")).substringAfterLast('/') }
            .filter { n -> exts.any { n.lowercase().endsWith(it) } }
            .toSet()

        val out = dir(ctx)
        var downloaded = 0
        for (name in names) {
            val f = File(out, name)
            // Files are matched by name only, so a remote file replaced under the same name is not
            // fetched again.
            if (f.exists() && f.length() > 0) continue // already have it
            val get = Request.Builder().url(base + Uri.encode(name))
                .apply { auth?.let { header("Authorization", it) } }.build()
            client.newCall(get).execute().use { r ->
                if (!r.isSuccessful) return@use
                // Writing to a .part file first keeps an interrupted download from appearing under
                // the real name; leftover .part files are not in names and so get deleted below.
                val tmp = File(out, "$name.part")
                r.body?.byteStream()?.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                tmp.renameTo(f)
                downloaded++
            }
        }
        // anything on the device that is no longer in the folder is removed
        var removed = 0
        out.listFiles()?.forEach {
            if (it.name !in names) {
                it.delete()
                removed++
            }
        }
        return "photos: ${names.size} in folder, $downloaded new, $removed removed"
    }
}
