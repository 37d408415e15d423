/*
 * Swaps a prepared model into the store, writing a journal before each file move so an interrupted
 * install can be resumed or undone. The phase advances from INITIAL to BACKED_UP to
 * MODEL_INSTALLED. Any failure hands the journal to restorePreviousModel and rethrows. The
 * prepared file is deleted and unregistered from activeImports whether the commit succeeds or
 * fails.
 */
package com.zenletra.ime

import com.zenletra.ime.LocalModelStore.InstallJournal
import com.zenletra.ime.LocalModelStore.InstallPhase

/** Commits a prepared model, journaling each step so a failed install can be rolled back. */
internal suspend fun LocalModelStore.commitPrepared(
    prepared: PreparedLocalModel,
    previousDescriptor: LocalModelDescriptor?,
    updateDescriptor: suspend (LocalModelDescriptor) -> Unit,
) {
    // A prepared model from an older store generation is discarded, because the store changed
    // after it was prepared.
    if (prepared.storeGeneration != storeGeneration) {
        discard(prepared)
        throw IllegalStateException("模型存储已发生变化，请重新导入")
    }
    require(prepared.file.parentFile == directory && prepared.file.name.startsWith(".importing-") &&
        prepared.file.extension == "task") { "无效的待导入模型" }
    check(directory.exists() || directory.mkdirs()) { "无法创建模型存储目录" }
    // An existing journal means an earlier install is unresolved and must be recovered before a
    // new one starts.
    check(!journalFile.exists()) { "检测到未完成的模型安装，请先重试" }
    val journal = InstallJournal(phase = InstallPhase.INITIAL,
        preparedName = prepared.file.name,
        previousRevision = previousDescriptor?.revision.orEmpty(),
        newRevision = prepared.descriptor.revision,
        hadPrevious = modelFile.exists())
    writeJournal(journal)
    try {
        if (journal.hadPrevious) move(modelFile, backupFile)
        writeJournal(journal.copy(phase = InstallPhase.BACKED_UP))
        move(prepared.file, modelFile)
        writeJournal(journal.copy(phase = InstallPhase.MODEL_INSTALLED))
        // Bumping storeGeneration after the descriptor update makes any other outstanding prepared
        // model fail the generation check above.
        updateDescriptor(prepared.descriptor); storeGeneration += 1; finishCommittedTransaction()
    } catch (failure: Throwable) {
        restorePreviousModel(journal); throw failure
    } finally {
        prepared.file.delete(); synchronized(activeImports) { activeImports.remove(prepared.file) }
    }
}
