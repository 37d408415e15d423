/*
 * Builds the intent that opens SettingsActivity from any Context.
 */
package com.zenletra.ime

import android.content.Context
import android.content.Intent

fun keyboardSettingsIntent(context: Context): Intent {
    // NEW_TASK lets a non-Activity context start it; SINGLE_TOP reuses an instance already on top.
    return Intent(context, SettingsActivity::class.java).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
    )
}
