/*
 * Stand-in for the forecast service that MainActivity.tickWeather queries: a loopback HTTP
 * server answering any path with the fields tickWeather reads, from the values it is given in
 * celsius, converted when the query asks for temperature_unit=fahrenheit.
 */
package com.synefen.casitahome.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class WeatherStub(
    private val celsius: Double, private val code: Int, private val highC: Double,
    private val lowC: Double, private val sunrise: String, private val sunset: String,
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/forecast"

    fun start(): WeatherStub = apply {
        server.createContext("/") { ex ->
            val f = ex.requestURI.query.orEmpty().contains("temperature_unit=fahrenheit")
            fun t(c: Double) = if (f) c * 9 / 5 + 32 else c
            val day = LocalDate.now()
            val body = JSONObject()
                .put("current", JSONObject().put("temperature_2m", t(celsius)).put("weather_code", code))
                .put("daily", JSONObject()
                    .put("temperature_2m_max", JSONArray().put(t(highC)))
                    .put("temperature_2m_min", JSONArray().put(t(lowC)))
                    .put("sunrise", JSONArray().put("${day}T$sunrise"))
                    .put("sunset", JSONArray().put("${day}T$sunset")))
                .toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
