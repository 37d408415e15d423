package com.zenletra.ime

/** Removes persisted model state and returns whether the model file was deleted. */
internal suspend fun LocalModelStore.removeInstalled(
    clearDescriptor: suspend () -> Unit,
): Boolean {
    // If clearing the descriptor throws, no file has been deleted yet.
    clearDescriptor(); storeGeneration += 1; journalFile.delete(); journalTemporaryFile.delete(); backupFile.delete()
    cleanupStaleImportsLocked(); return modelFile.delete()
}
