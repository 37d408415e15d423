/*
 * Copies a picked image into a new, uniquely named theme file on the IO dispatcher. It then hands
 * the previous draft image to deleteDraftImage and points imageFile at the new file. Any other
 * failure puts a message in photoError. The finally block always clears importing.
 */
package com.zenletra.ime

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickThemeImage(
    context: Context,
    uri: Uri,
    imageFile: MutableState<String?>,
    savedImage: String?,
    scope: CoroutineScope,
    settings: KeyboardSettings,
    photoError: MutableState<String?>,
    importing: MutableState<Boolean>
) {
    val newFile = "theme-${UUID.randomUUID()}.jpg"
    // Set once the new image replaced the draft image; until then the new file is removed again.
    var adopted = false
    try {
        withContext(Dispatchers.IO) {
            importThemeImage(context, uri, newFile)
        }
        deleteDraftImage(savedImage, scope, settings, imageFile.value)
        imageFile.value = newFile
        adopted = true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        photoError.value = error.message ?: "无法使用这张图片"
    } finally {
        if (!adopted) {
            deleteDraftImage(savedImage, scope, settings, newFile)
        }
        importing.value = false
    }
}
