/*
 * Brings the store back to a consistent state from the persisted descriptor and any journal left
 * by commitPrepared. With no descriptor, every model file and journal is removed. Otherwise the
 * journal phase decides whether to roll back to the backup or to finish the commit.
 */
package com.zenletra.ime

import com.zenletra.ime.LocalModelStore.InstallJournal
import com.zenletra.ime.LocalModelStore.InstallPhase
import java.io.File

/** Recovers an interrupted model install using the journal and the persisted descriptor. */
internal suspend fun LocalModelStore.recoverPersisted(persistedDescriptor: LocalModelDescriptor?) {
    check(directory.exists() || directory.mkdirs()) { "无法创建模型存储目录" }
    if (persistedDescriptor == null) {
        storeGeneration += 1; journalFile.delete(); journalTemporaryFile.delete(); backupFile.delete(); cleanupStaleImportsLocked()
        modelFile.delete(); return
    }
    if (journalFile.exists()) {
        val journal = readJournal()
        // Rollback requires a non-blank previous revision that the persisted descriptor still
        // names.
        val hasPrevious = journal.previousRevision.isNotBlank() && persistedDescriptor.revision == journal.previousRevision
        when (journal.phase) {
            // If no backup was made, only the leftover prepared file and the journal need
            // deleting.
            InstallPhase.INITIAL -> if (journal.hadPrevious && backupFile.exists()) {
                check(hasPrevious) { "模型设置在安装恢复期间发生变化" }; restorePreviousModel(journal)
            } else {
                File(directory, journal.preparedName).delete(); journalFile.delete()
            }
            InstallPhase.BACKED_UP -> {
                check(hasPrevious) { "模型设置在安装恢复期间发生变化" }; restorePreviousModel(journal)
            }
            // The install counts as complete only if the descriptor already names the new revision
            // and the model file exists.
            InstallPhase.MODEL_INSTALLED -> if (persistedDescriptor.revision == journal.newRevision && modelFile.isFile) {
                finishCommittedTransaction()
            } else {
                check(hasPrevious) { "模型设置在安装恢复期间发生变化" }; restorePreviousModel(journal)
            }
        }
    }
    journalTemporaryFile.delete(); cleanupStaleImportsLocked()
}
