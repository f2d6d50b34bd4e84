/*
 * Rings for an incoming call. Each start command turns the intent's extras into a high-priority
 * call notification, puts the service in the foreground with it, and loops the ring sound until
 * the service is destroyed. The notification's full-screen and content intents both open
 * IncomingCallActivity with the same extras, and that activity stops this service and cancels
 * NOTIFICATION_ID. The only state kept between commands is the player, which is created once and
 * released in onDestroy.
 */
package com.pritetec.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat

/** Sonnerie d'appel : notification d'appel au premier plan, pritetec_ring en boucle jusqu'à l'arrêt. */
class CallRingService : Service() {

    /**
     * Null until the first start command. It stays null if MediaPlayer.create fails, and then the
     * notification still shows but nothing rings.
     */
    private var player: MediaPlayer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent gives an empty Bundle: the title is then null and the text falls back
        // to the voice-call wording.
        val call = intent?.extras ?: Bundle()
        val manager = getSystemService(NotificationManager::class.java)
        // Channels exist only from API 26. The lookup means the channel is built on the first call
        // only, and later calls skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CH_CALLS) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CH_CALLS, "Appels", NotificationManager.IMPORTANCE_HIGH).apply {
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    setBypassDnd(true)
                }
            )
        }
        val ring = Intent(this, IncomingCallActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtras(call)
        // The request code is the hash of the match id, so "9" gives 57 and a missing id hashes to
        // 0. Calls with the same id share one PendingIntent, and FLAG_UPDATE_CURRENT refreshes its
        // extras.
        val pi = PendingIntent.getActivity(
            this, call.getString("match_id").hashCode(), ring,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CH_CALLS)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(call.getString("caller"))
            .setContentText(if (call.getBoolean("video")) "Appel vidéo entrant" else "Appel entrant")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setFullScreenIntent(pi, true)
            .setContentIntent(pi)
            .build()
        // The notification id is fixed, so a repeated command replaces the shown call notification
        // instead of adding another.
        startForeground(NOTIFICATION_ID, notification)
        // A second start command while ringing refreshes the notification but does not create a
        // second player.
        if (player == null) {
            player = MediaPlayer.create(this, R.raw.pritetec_ring)?.apply {
                isLooping = true
                start()
            }
        }
        // If the process is killed, the system does not recreate the service, so ringing resumes
        // only on a new start.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }

    companion object {
        const val CH_CALLS = "pritetec_calls_v2"
        const val NOTIFICATION_ID = 4801
    }
}
