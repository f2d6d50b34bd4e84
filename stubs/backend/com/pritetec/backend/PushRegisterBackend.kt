/*
 * Stand-in for the backend's POST /api/v1/push/register, which can't be had here: on 127.0.0.1, it
 * keeps the last body {token, platform} under the request's Cookie; no cookie gets 401, another method 405.
 */
package com.pritetec.backend

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class PushRegisterBackend : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val origin get() = "http://127.0.0.1:${server.address.port}"

    val registrations = ConcurrentHashMap<String, JSONObject>()

    init {
        server.createContext("/api/v1/push/register") { exchange ->
            val cookie = exchange.requestHeaders.getFirst("Cookie")
            val status = when {
                exchange.requestMethod != "POST" -> 405
                cookie.isNullOrBlank() -> 401
                else -> {
                    registrations[cookie] = JSONObject(exchange.requestBody.readBytes().decodeToString())
                    200
                }
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
