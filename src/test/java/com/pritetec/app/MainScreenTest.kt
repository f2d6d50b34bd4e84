/*
 * Checks which page MainActivity loads for a launcher start and for taps on message notifications,
 * and checks normalizeUrl's rules. The shared helper loadedUrl, also used by IncomingCallTest,
 * launches MainActivity from a given intent and reads the WebView's last loaded URL from its
 * shadow. pushAndTap delivers push data to the messaging service, takes the one notification it
 * posted and follows its content intent.
 */
package com.pritetec.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the intent asks and gives the URL that its WebView loaded. */
fun loadedUrl(intent: Intent): String {
    // Fails the calling test if the intent targets any other activity.
    assertEquals(MainActivity::class.java.name, intent.component?.className)
    // use closes the controller once the URL is read.
    return Robolectric.buildActivity(MainActivity::class.java, intent).use {
        shadowOf(it.setup().get().findViewById<WebView>(R.id.main)).lastLoadedUrl
    }
}

/** Launches the app and delivers a message push: the README's start command runs this class. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun pushAndTap(data: Map<String, String>): Pair<Notification, String> {
        Robolectric.setupService(PriteTecMessagingService::class.java).onMessageReceived(RemoteMessage(data))
        // single() fails unless exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        return notification to loadedUrl(shadowOf(notification.contentIntent).savedIntent)
    }

    @Test
    fun launcherOpensConnexionAndAMessagePushItsUrl() {
        // The launcher intent carries no open_url, so the connexion page is expected.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals("https://dating-app.example/connexion", loadedUrl(launch))

        // The relative url "/messages/3" should reach the WebView with the origin in front.
        val (notification, url) = pushAndTap(mapOf("title" to "Salut", "body" to "Tu es là ?", "url" to "/messages/3", "match_id" to "3"))
        assertEquals("pritetec_messages", notification.channelId)
        assertEquals("Salut", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("https://dating-app.example/messages/3", url)
    }

    @Test
    fun blankTitleShowsAppNameAndMissingUrlOpensConnexion() {
        // A blank title is expected to fall back to the app name. With no url key, the tap opens
        // the connexion page.
        val (notification, url) = pushAndTap(mapOf("title" to " ", "body" to "Nouveau like"))
        assertEquals("PriteTec", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("https://dating-app.example/connexion", url)
    }

    @Test
    fun normalizeUrlKeepsToTheSite() {
        assertEquals("https://dating-app.example/matchs", MainActivity.normalizeUrl("/matchs"))
        assertEquals("https://dating-app.example/profil/2", MainActivity.normalizeUrl("https://dating-app.example/profil/2"))
        assertNull(MainActivity.normalizeUrl(" "))
        // A host that only begins with the origin's text is refused.
        assertNull(MainActivity.normalizeUrl("https://dating-app.example.other.example/x"))
    }
}
