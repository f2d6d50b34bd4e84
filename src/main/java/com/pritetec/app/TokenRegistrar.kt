/*
 * Sends the device's FCM token to the backend's push-register endpoint on a background thread. It
 * authenticates with the WebView's session cookie for the site origin, and it does nothing when no
 * cookie exists yet.
 */
package com.pritetec.app

import android.util.Log
import android.webkit.CookieManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Enregistre le jeton FCM auprès du backend. */
object TokenRegistrar {
    // The system property pritetec.origin, when set, replaces the site's origin.
    private val ENDPOINT get() = "$ORIGIN/api/v1/push/register"
    private val ORIGIN get() = System.getProperty("pritetec.origin") ?: "https://dating-app.example"

    fun register(token: String) {
        // Network I/O cannot run on the main thread, so each call spawns its own thread;
        // concurrent calls are not deduplicated.
        Thread {
            try {
                val cookie = CookieManager.getInstance().getCookie(ORIGIN)
                // Without a session the token is simply not sent; nothing here retries later.
                if (cookie.isNullOrBlank()) {
                    Log.d("PriteTec", "Pas de cookie de session → enregistrement différé")
                    return@Thread
                }
                val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    // Both timeouts are 8000 ms, so a stalled server ends the thread within
                    // seconds.
                    connectTimeout = 8000
                    readTimeout = 8000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Cookie", cookie)
                    setRequestProperty("X-Requested-With", "com.pritetec.app")
                }
                val body = JSONObject().put("token", token).put("platform", "android").toString()
                val code = try {
                    conn.outputStream.use { it.write(body.toByteArray()) }
                    // Reading responseCode completes the exchange; any status, including errors,
                    // is only logged.
                    conn.responseCode
                } finally {
                    // Disconnecting in finally frees the connection even when the write throws,
                    // and the outer catch then logs the error.
                    conn.disconnect()
                }
                Log.d("PriteTec", "Enregistrement jeton FCM → HTTP $code")
            } catch (e: Exception) {
                Log.w("PriteTec", "Échec enregistrement jeton", e)
            }
        }.start()
    }
}
