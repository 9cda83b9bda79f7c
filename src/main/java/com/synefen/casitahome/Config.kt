package com.synefen.casitahome

import android.content.Context

/**
 * The saved settings, kept in SharedPreferences. hidden and order are changed in place by their
 * users, so save writes whatever they hold at that moment.
 */
class Config(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("casita", Context.MODE_PRIVATE)

    var monochrome = false
    var iconStyle = "original"
    var iconAlphaPercent = 100
    var overlayPercent = 30
    var overlayNightPercent = 60
    var clock24 = true
    var fahrenheit = false
    var latitude = 0.0
    var longitude = 0.0
    var weatherUrl = "https://api.open-meteo.com/v1/forecast"
    var photoSeconds = 20
    var syncHours = 6
    var webdavUrl = ""
    var webdavUser = BuildConfig.TV_USER
    var webdavPass = BuildConfig.TV_PASS
    var updateUrl = BuildConfig.UPDATE_URL
    val hidden: MutableSet<String> = LinkedHashSet()
    val order: MutableList<String> = ArrayList()

    /** Reads every saved value; a value never saved keeps its default. */
    fun load(): Config = apply {
        monochrome = prefs.getBoolean("monochrome", monochrome)
        iconStyle = prefs.getString("iconStyle", iconStyle)!!
        iconAlphaPercent = prefs.getInt("iconAlphaPercent", iconAlphaPercent)
        overlayPercent = prefs.getInt("overlayPercent", overlayPercent)
        overlayNightPercent = prefs.getInt("overlayNightPercent", overlayNightPercent)
        clock24 = prefs.getBoolean("clock24", clock24)
        fahrenheit = prefs.getBoolean("fahrenheit", fahrenheit)
        latitude = prefs.getString("latitude", null)?.toDouble() ?: latitude
        longitude = prefs.getString("longitude", null)?.toDouble() ?: longitude
        weatherUrl = prefs.getString("weatherUrl", weatherUrl)!!
        photoSeconds = prefs.getInt("photoSeconds", photoSeconds)
        syncHours = prefs.getInt("syncHours", syncHours)
        webdavUrl = prefs.getString("webdavUrl", webdavUrl)!!
        webdavUser = prefs.getString("webdavUser", webdavUser)!!
        webdavPass = prefs.getString("webdavPass", webdavPass)!!
        updateUrl = prefs.getString("updateUrl", updateUrl)!!
        hidden.clear(); hidden.addAll(prefs.getStringSet("hidden", emptySet())!!)
        // The order is one package name a line, so an empty string is an empty order.
        order.clear(); order.addAll(prefs.getString("order", "")!!.lines().filter { it.isNotEmpty() })
    }

    fun save() {
        prefs.edit()
            .putBoolean("monochrome", monochrome)
            .putString("iconStyle", iconStyle)
            .putInt("iconAlphaPercent", iconAlphaPercent)
            .putInt("overlayPercent", overlayPercent)
            .putInt("overlayNightPercent", overlayNightPercent)
            .putBoolean("clock24", clock24)
            .putBoolean("fahrenheit", fahrenheit)
            .putString("latitude", latitude.toString())
            .putString("longitude", longitude.toString())
            .putString("weatherUrl", weatherUrl)
            .putInt("photoSeconds", photoSeconds)
            .putInt("syncHours", syncHours)
            .putString("webdavUrl", webdavUrl)
            .putString("webdavUser", webdavUser)
            .putString("webdavPass", webdavPass)
            .putString("updateUrl", updateUrl)
            // A copy, since SharedPreferences must not hold a set that is changed later.
            .putStringSet("hidden", HashSet(hidden))
            .putString("order", order.joinToString("\n"))
            .apply()
    }
}
