/*
 * Handles Firebase Cloud Messaging token refreshes and data pushes. New tokens go to
 * TokenRegistrar. A push whose type is "call" is passed to handleCall, which starts
 * CallRingService as a foreground service; if that start throws, it posts a full-screen call
 * notification that opens IncomingCallActivity instead. Every other push becomes a message
 * notification that reopens MainActivity at a URL.
 */
package com.pritetec.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PriteTecMessagingService : FirebaseMessagingService() {

    /**
     * The server side is only updated if TokenRegistrar finds a session cookie at this point.
     */
    override fun onNewToken(token: String) {
        TokenRegistrar.register(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages "data" : les appels partent vers la sonnerie, le reste en notification.
        val data = message.data
        // Only the exact value "call" is routed to call handling; a missing or different type
        // falls through to a regular message notification.
        if (data["type"] == "call") {
            handleCall(data)
            return
        }
        showNotification(data)
    }

    /**
     * Appel entrant hors premier plan : lance le service de sonnerie CallRingService.
     * Si le service ne peut pas démarrer, on retombe sur une notification plein écran.
     */
    private fun handleCall(data: Map<String, String>) {
        // While MainActivity reports itself in the foreground, the push is dropped here: no ring
        // service and no notification.
        if (MainActivity.isForeground()) return
        // A call push without match_id is silently ignored, because every later intent and
        // PendingIntent is keyed on it.
        val matchId = data["match_id"] ?: return
        val caller = data["caller"] ?: "Appel entrant"
        val serviceIntent = Intent(this, CallRingService::class.java)
            .putExtra("caller", caller)
            .putExtra("match_id", matchId)
            .putExtra("video", data["video"] == "1")
            .putExtra("avatar", data["avatar"] ?: "")
            .putExtra("call_id", data["call_id"] ?: matchId)
        try {
            // On Android 12 and later, starting a foreground service from the background can
            // throw; the catch below then turns the call into a notification.
            ContextCompat.startForegroundService(this, serviceIntent)
        } catch (e: Exception) {
            // Service premier plan refusé : notification plein écran à la place.
            postCallFullScreen(data, matchId)
        }
    }

    /**
     * Notification d'appel (canal "pritetec_calls_v2", fullScreenIntent, bypass DND,
     * visibilité publique sur l'écran verrouillé, ongoing) qui ouvre IncomingCallActivity.
     */
    private fun postCallFullScreen(data: Map<String, String>, matchId: String) {
        try {
            val manager = getSystemService(NotificationManager::class.java) ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created only when absent, since an app cannot change a channel's
                // importance or DND bypass after creation.
                if (manager.getNotificationChannel(CallRingService.CH_CALLS) == null) {
                    val ch = NotificationChannel(
                        CallRingService.CH_CALLS, "Appels",
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                        setBypassDnd(true)
                    }
                    manager.createNotificationChannel(ch)
                }
            }
            val ringIntent = Intent(this, IncomingCallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("caller", data["caller"] ?: "Appel entrant")
                putExtra("match_id", matchId)
                putExtra("video", data["video"] == "1")
                putExtra("avatar", data["avatar"] ?: "")
            }
            // The request code comes from the match id, and FLAG_UPDATE_CURRENT refreshes the
            // extras, so a repeated call for the same match reuses one PendingIntent.
            val fullScreenPI = PendingIntent.getActivity(
                this, matchId.hashCode(), ringIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notif = NotificationCompat.Builder(this, CallRingService.CH_CALLS)
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle(data["caller"] ?: "Appel entrant")
                .setContentText(if (data["video"] == "1") "Appel vidéo entrant" else "Appel entrant")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setFullScreenIntent(fullScreenPI, true)
                .setContentIntent(fullScreenPI)
                .build()
            // A fixed notification id means any newer fallback call notification replaces the
            // previous one instead of stacking.
            manager.notify(CallRingService.NOTIFICATION_ID, notif)
        } catch (e: Exception) {
            // Erreurs ignorées.
        }
    }

    private fun showNotification(data: Map<String, String>) {
        // A missing or blank title falls back to the app name, while a missing body becomes an
        // empty string.
        val title = data["title"]?.takeIf { it.isNotBlank() } ?: "PriteTec"
        val body = data["body"] ?: ""
        // If normalizeUrl yields null, the tap opens the default login page.
        val path = MainActivity.normalizeUrl(data["url"]) ?: "https://dating-app.example/connexion"
        val manager = getSystemService(NotificationManager::class.java) ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Called on every message; re-creating an existing channel only updates its name and
            // description, not its importance.
            manager.createNotificationChannel(
                NotificationChannel(CH_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Nouveaux messages, likes et matchs"
                    enableVibration(true)
                }
            )
        }

        val open = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_url", path)
        }
        // The request code is the path's hash, so each distinct URL keeps its own PendingIntent;
        // same-URL notifications share one with refreshed extras.
        val pi = PendingIntent.getActivity(
            this, path.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_message)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pi)
            .build()

        // Un id par conversation (match_id), sinon par URL.
        manager.notify((data["match_id"] ?: path).hashCode(), notification)
    }

    companion object {
        const val CH_MESSAGES = "pritetec_messages"
    }
}
