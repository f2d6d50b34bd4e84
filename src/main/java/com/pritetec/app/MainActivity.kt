/*
 * Shows the site in a WebView and loads the page named in open_url, from either the starting
 * intent or a later one. normalizeUrl first confines that URL to ORIGIN, and with no usable URL
 * the connexion page loads. The companion also reports whether the activity is currently resumed.
 */
package com.pritetec.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/** Écran principal : le site dans une WebView, sur open_url sinon /connexion. */
class MainActivity : Activity() {

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.main)
        web.settings.javaScriptEnabled = true
        // Keeps links inside the WebView.
        web.webViewClient = WebViewClient()
        open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the page just opened.
        setIntent(intent)
        open(intent)
    }

    override fun onResume() {
        super.onResume()
        // Volatile, so readers on other threads see the latest value.
        foreground = true
    }

    override fun onPause() {
        foreground = false
        super.onPause()
    }

    private fun open(intent: Intent) {
        web.loadUrl(normalizeUrl(intent.getStringExtra("open_url")) ?: "$ORIGIN/connexion")
    }

    companion object {
        private const val ORIGIN = "https://dating-app.example"

        @Volatile
        private var foreground = false

        fun isForeground(): Boolean = foreground

        /**
         * Relative paths get the origin in front, so "/matchs" becomes the full URL. Absolute URLs
         * pass only if they equal ORIGIN or continue it with a slash, which refuses a host that
         * merely starts with the same text. Blank and foreign URLs give null.
         */
        fun normalizeUrl(url: String?): String? = when {
            url.isNullOrBlank() -> null
            url.startsWith("/") -> ORIGIN + url
            url == ORIGIN || url.startsWith("$ORIGIN/") -> url
            else -> null
        }
    }
}
