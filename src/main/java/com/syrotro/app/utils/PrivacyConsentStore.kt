/*
 * Records in private SharedPreferences whether the user accepted the privacy terms. It defaults to
 * false and can only be set to true here, never withdrawn.
 */
package com.syrotro.app.utils

import android.content.Context

object PrivacyConsentStore {
    private const val PREF_NAME = "privacy_consent"
    private const val KEY_ACCEPTED = "accepted"

    fun hasAccepted(context: Context): Boolean =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACCEPTED, false)

    fun setAccepted(context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ACCEPTED, true)
            .apply()
    }
}
