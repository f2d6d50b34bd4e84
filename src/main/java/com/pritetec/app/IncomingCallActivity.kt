/*
 * Shows the caller and call type from the extras that CallRingService passed through its
 * PendingIntent, and lets the user decline or accept. Both buttons go through endRinging first.
 * Accept then opens MainActivity on the call page for the match id.
 */
package com.pritetec.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

/** Écran d'appel entrant : appelant, type d'appel, Accepter ou Refuser. */
class IncomingCallActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)
        findViewById<TextView>(R.id.callerName).text =
            intent.getStringExtra("caller") ?: getString(R.string.incoming_default)
        findViewById<TextView>(R.id.callType).text =
            if (intent.getBooleanExtra("video", false)) "Appel vidéo entrant" else "Appel entrant"
        findViewById<Button>(R.id.btnDecline).setOnClickListener { endRinging() }
        // For example, match_id "9" sends open_url "/appel/9", which MainActivity resolves against
        // its origin. CLEAR_TOP with SINGLE_TOP reuses a running MainActivity through onNewIntent.
        findViewById<Button>(R.id.btnAccept).setOnClickListener {
            endRinging()
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("open_url", "/appel/" + intent.getStringExtra("match_id"))
            )
        }
    }

    private fun endRinging() {
        stopService(Intent(this, CallRingService::class.java))
        // Cancelling by id also removes a call notification that was posted without the service
        // running, as in the fallback that IncomingCallTest checks.
        getSystemService(NotificationManager::class.java).cancel(CallRingService.NOTIFICATION_ID)
        finish()
    }
}
