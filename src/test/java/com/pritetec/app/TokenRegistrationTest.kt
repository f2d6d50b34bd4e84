/*
 * Checks that a new push token reaches a local HTTP server under the WebView's session cookie, and
 * that nothing reaches it without one. Each test gets its own server, whose origin sits in the
 * pritetec.origin system property while the test runs. Registration is asynchronous, so each test
 * polls for its outcome.
 */
package com.pritetec.app

import android.webkit.CookieManager
import com.pritetec.backend.PushRegisterBackend
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TokenRegistrationTest {
    private val backend = PushRegisterBackend().also { System.setProperty("pritetec.origin", it.origin) }

    @After
    fun stop() {
        System.clearProperty("pritetec.origin")
        backend.close()
    }

    /** Registration runs on a thread of its own: waits up to 10 s for what it leaves. */
    private fun registerAndWait(token: String, done: () -> Boolean) {
        Robolectric.setupService(PriteTecMessagingService::class.java).onNewToken(token)
        // 500 rounds of 20 ms cap the wait at 10 s. Once done is true, the remaining rounds skip
        // the sleep.
        repeat(500) { if (!done()) Thread.sleep(20) }
        check(done()) { "registration did not finish" }
    }

    @Test
    fun tokenReachesTheBackendUnderTheSessionCookie() {
        CookieManager.getInstance().setCookie(backend.origin, "session=abc")
        registerAndWait("tok-1") { backend.registrations.isNotEmpty() }

        // The server keys bodies by the Cookie header, so this lookup shows the header was exactly
        // session=abc.
        val held = backend.registrations["session=abc"]!!
        assertEquals("tok-1", held.getString("token"))
        assertEquals("android", held.getString("platform"))
    }

    @Test
    fun withoutCookieNothingReachesTheBackend() {
        // Without a cookie, the only sign that registration finished is the log line. The test
        // waits for it before checking that the server received nothing.
        registerAndWait("tok-2") { ShadowLog.getLogsForTag("PriteTec").any { it.msg.startsWith("Pas de cookie") } }
        assertTrue(backend.registrations.isEmpty())
    }
}
