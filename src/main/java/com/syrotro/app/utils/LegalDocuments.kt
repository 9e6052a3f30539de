/*
 * Holds the app's legal document links and opens a given link in a Custom Tab whose toolbar uses
 * the app's primary color. If the Custom Tab cannot be launched, it falls back to a plain view
 * intent. A short toast is shown when the link cannot be parsed or when the fallback also fails.
 */
package com.syrotro.app.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.syrotro.app.R

object LegalDocuments {

    const val USER_POLICY_URL =
        "https://app.example/docs/userpolicy.html"

    const val PRIVACY_POLICY_URL =
        "https://app.example/docs/privacy.html"

    const val COMPLAINT_NOTICE_URL =
        "https://app.example/docs/complaint.html"

    const val MEMBERSHIP_POLICY_URL =
        "https://app.example/docs/membershipPolicy.html"

    const val MEMBERSHIP_SUBSCRIBE_URL =
        "https://app.example/docs/subscribe1.html"

    fun openInBrowser(context: Context, url: String) {
        val uri = try {
            Uri.parse(url)
        } catch (_: Exception) {
            Toast.makeText(context, "链接无效", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // A failure while resolving the color also lands in the generic catch and takes the
            // fallback path.
            val primary = ContextCompat.getColor(context, R.color.login_primary)
            val colorScheme = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(primary)
                .build()
            val customTabsIntent = CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(colorScheme)
                .setShowTitle(true)
                .build()
            // Throws ActivityNotFoundException when no app can handle the Custom Tab intent, which
            // triggers the fallback below.
            customTabsIntent.launchUrl(context, uri)
        } catch (_: ActivityNotFoundException) {
            openWithSystemBrowser(context, uri)
        } catch (_: Exception) {
            openWithSystemBrowser(context, uri)
        }
    }

    private fun openWithSystemBrowser(context: Context, uri: Uri) {
        try {
            // Any failure to start this activity ends in a toast rather than a crash.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            Toast.makeText(context, "无法打开链接", Toast.LENGTH_SHORT).show()
        }
    }
}
