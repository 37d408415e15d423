package com.zenletra.ime

import android.content.Context
import android.provider.Settings

/**
 * Live chat context for the keyboard: the user's consent from the settings, whether the system has
 * [ChatContextService] on, and the latest visible chat that service read from the app in front.
 * The chat is held in memory only and only while consent is given.
 */
object KeyboardContext {
    data class VisibleChat(
        val packageName: String,
        val partnerKey: String,
        val transcript: String,
    )

    @Volatile
    private var latest: VisibleChat? = null

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences("keyboard_context", Context.MODE_PRIVATE).getBoolean("enabled", false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("keyboard_context", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply()
        // Withdrawing consent also drops what was read.
        if (!enabled) latest = null
    }

    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?: return false
        return enabled.split(':').any {
            accessibilityServiceComponentMatches(it, context.packageName, ChatContextService::class.java.name)
        }
    }

    /** What the service sees now; null when it stops. */
    internal fun update(chat: VisibleChat?) {
        latest = chat
    }

    /** The latest visible chat of [packageName] (the editor's app), or null without consent or for another app. */
    fun visibleChat(context: Context, packageName: String?): VisibleChat? {
        val chat = latest ?: return null
        return chat.takeIf { isEnabled(context) && it.packageName == packageName }
    }
}
