/*
 * Exposes one preferences DataStore file named "aixkey" through any Context, and the delegate
 * keeps a single shared instance per process.
 */
@file:JvmName("KeyboardSettingsKt")

package com.zenletra.ime

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

val Context.aixkeyDataStore: DataStore<Preferences> by preferencesDataStore(name = "aixkey")
