@file:JvmName("VoiceBaseModelActionsKt")

package com.zenletra.ime

import android.content.Context

/**
 * From Java this is VoiceBaseModelActionsKt.ensureVoiceBaseModelDownload, delegating to
 * ensureStarted.
 */
fun ensureVoiceBaseModelDownload(context: Context): Boolean {
    return VoiceBaseModelActions.ensureStarted(context)
}
