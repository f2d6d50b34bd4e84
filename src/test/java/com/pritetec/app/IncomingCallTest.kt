/*
 * Runs a call push end to end under Robolectric. The messaging service receives the push data, the
 * service intent it starts is fed to CallRingService, and the notification's full-screen intent
 * launches IncomingCallActivity, whose buttons are then clicked. Assertions read the shadow
 * application's queues of started and stopped services and activities, the shadow notification
 * manager and ShadowMediaPlayer. The tests also cover pushes that must start nothing and a refused
 * foreground-service start.
 */
package com.pritetec.app

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.media.MediaPlayer
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val call = mapOf("type" to "call", "match_id" to "9", "caller" to "Léa", "video" to "1")
    private val ringService = ComponentName(app, CallRingService::class.java)

    /**
     * Returns null when the push started no service.
     */
    private fun pushCall(data: Map<String, String>): Intent? {
        Robolectric.setupService(PriteTecMessagingService::class.java).onMessageReceived(RemoteMessage(data))
        return shadowOf(app).nextStartedService
    }

    /**
     * startCommand(0, 1) passes flags 0 and start id 1. A null intent reaches onStartCommand as
     * null.
     */
    private fun ring(intent: Intent?) = Robolectric.buildService(CallRingService::class.java, intent).create().startCommand(0, 1)

    /**
     * Button 0 means launch only, with no click. The activity starts from the intent saved inside
     * the notification's full-screen PendingIntent.
     */
    private fun callScreen(notification: Notification, button: Int = 0) =
        Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(notification.fullScreenIntent).savedIntent)
            .setup().get().apply { if (button != 0) findViewById<TextView>(button).performClick() }

    private fun IncomingCallActivity.shown(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun callPushRingsAndAcceptOpensTheCall() {
        var player: MediaPlayer? = null
        // ShadowMediaPlayer needs media info before the sound can be created: here, a 2000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        // Captures the player that CallRingService creates, so its state can still be checked
        // after destroy.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        val ring = ring(pushCall(call))
        val notification = shadowOf(ring.get()).lastForegroundNotification
        assertEquals("Léa", notification.extras.getString(Notification.EXTRA_TITLE))
        // The push carries video as the string "1", but the service reads a Boolean extra. This
        // passes only if the ring intent holds true under "video".
        assertEquals("Appel vidéo entrant", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(player!!.isPlaying && player!!.isLooping)

        val screen = callScreen(notification, R.id.btnAccept)
        assertEquals("Léa", screen.shown(R.id.callerName))
        // Accept must stop the ring service as well as open the call page.
        assertEquals(ringService, shadowOf(app).nextStoppedService.component)
        assertEquals("https://dating-app.example/appel/9", loadedUrl(shadowOf(app).nextStartedActivity))
        ring.destroy()
        // onDestroy released the player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun declineStopsTheRingAndFinishes() {
        // Dropping the video key gives the voice-call text.
        val screen = callScreen(shadowOf(ring(pushCall(call - "video")).get()).lastForegroundNotification, R.id.btnDecline)
        assertEquals("Appel entrant", screen.shown(R.id.callType))
        assertEquals(ringService, shadowOf(app).nextStoppedService.component)
        // 4801 is CallRingService.NOTIFICATION_ID.
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4801))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun callWithoutMatchIdOrWhileTheAppIsOpenStartsNothing() {
        // A call without match_id starts no ring service.
        assertNull(pushCall(call - "match_id"))
        Robolectric.buildActivity(MainActivity::class.java).use {
            it.setup()
            // While MainActivity is resumed, the same call starts no ring service either.
            assertNull(pushCall(call))
        }
    }

    @Test
    fun refusedForegroundStartFallsBackToFullScreenNotification() {
        // Android 12 and later refuse startForegroundService from the background.
        val background = object : ContextWrapper(app) {
            // Every foreground-service start through this context throws, as a refused background
            // start does.
            override fun startForegroundService(service: Intent): ComponentName = throw IllegalStateException()
        }
        val service = PriteTecMessagingService()
        // attachBaseContext is protected, so reflection is used to attach the throwing context as
        // the service's base.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(service, background)
        service.onMessageReceived(RemoteMessage(call))

        // With no ring service running, the call notification itself is expected in the app's
        // notification manager, under the ring service's id and channel.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4801)
        assertEquals("pritetec_calls_v2", notification.channelId)
        // Its full-screen intent still opens the call screen with the caller's name.
        assertEquals("Léa", callScreen(notification).shown(R.id.callerName))
    }
}
