/*
 * Stores per-namespace candidate choice statistics in a SQLite database and applies writes on one
 * background thread. save keeps only the latest list per namespace in pending and schedules a
 * single drain task. drain takes entries in map order and writes each one in a transaction,
 * putting the batch back if the write fails. load runs on the same thread, so a queued list wins
 * over stored rows. queueLock guards the queue state and databaseLock guards database access;
 * close finishes the queued work before closing the helper.
 */
package com.zenletra.ime

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class SqliteCandidateStatisticsStore(
    context: Context,
    private val beforeWrite: () -> Unit = {},
) : CandidateStatisticsStore, AutoCloseable {
    // A single daemon thread runs every load, drain and awaitWrites in submission order, so reads
    // never race the writes.
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ime-choice-writer").apply { isDaemon = true }
    }
    private val helper = object : SQLiteOpenHelper(
        context.applicationContext,
        DATABASE_NAME,
        null,
        DATABASE_VERSION,
    ) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE namespaces (name TEXT PRIMARY KEY NOT NULL)")
            db.execSQL(
                "CREATE TABLE choices (" +
                    "namespace TEXT NOT NULL, scope TEXT NOT NULL, text TEXT NOT NULL, " +
                    "count INTEGER NOT NULL, last INTEGER NOT NULL, " +
                    "PRIMARY KEY(namespace,scope,text))",
            )
        }

        // Any version change throws, so raising DATABASE_VERSION without migration code makes
        // opening the database fail.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            throw IllegalStateException("Unsupported personal dictionary migration: $oldVersion -> $newVersion")
        }
    }
    // Holds at most one unwritten list per namespace; a later save replaces the earlier one, which
    // is then never written.
    private val pending = LinkedHashMap<String, List<CandidateChoiceStatistic>>()
    // Stays true while a drain task is queued or running, so repeated saves schedule only one
    // task.
    private var scheduled = false
    private var closed = false
    private val queueLock = Any()
    private val databaseLock = Any()
    // Namespaces known to be in the database, either because load found their marker row or
    // because a write committed.
    private val durableNamespaces = mutableSetOf<String>()

    override fun load(namespace: String): List<CandidateChoiceStatistic>? {
        require(namespace in NAMESPACES)
        // Blocks the caller for up to 10 seconds; a timeout or a failure on the writer thread
        // surfaces as an exception from get.
        return writer.submit(Callable {
            synchronized(queueLock) {
                // A queued list is newer than the stored rows, so it is returned without touching
                // the database.
                pending[namespace]
            }?.let { return@Callable it }
            synchronized(databaseLock) {
                val db = helper.readableDatabase
                val stored = db.rawQuery(
                    "SELECT 1 FROM namespaces WHERE name=?",
                    arrayOf(namespace),
                ).use { it.moveToFirst() }
                // null means the namespace was never saved; an empty saved list still has a marker
                // row and returns an empty list.
                if (!stored) return@Callable null
                readRows(db, namespace).also {
                    synchronized(queueLock) { durableNamespaces.add(namespace) }
                }
            }
        }).get(10, TimeUnit.SECONDS)
    }

    override fun permitsLegacyRemoval(namespace: String): Boolean =
        synchronized(queueLock) { namespace in durableNamespaces }

    override fun save(namespace: String, choices: List<CandidateChoiceStatistic>) {
        require(namespace in NAMESPACES)
        require(choices.size <= ROWS_PER_NAMESPACE)
        require(choices.all(::valid))
        synchronized(queueLock) {
            // Once closed, saves are dropped without error.
            if (closed) return
            // Copies the list, so changes the caller makes later do not alter the queued batch.
            pending[namespace] = choices.toList()
            if (!scheduled) {
                scheduled = true
                writer.execute { drain() }
            }
        }
    }

    private fun drain() {
        while (true) {
            val next = synchronized(queueLock) {
                // The entry is removed under the lock, so a save made during the write queues a
                // fresh batch.
                pending.entries.firstOrNull()?.let { entry ->
                    (entry.key to entry.value).also { pending.remove(entry.key) }
                } ?: run {
                    scheduled = false
                    return
                }
            }
            try {
                synchronized(databaseLock) {
                    // Runs before each write while holding the database lock; if it throws, the
                    // batch is handled as a failed write.
                    beforeWrite()
                    val db = helper.writableDatabase
                    writeChanges(db, next.first, next.second)
                }
                synchronized(queueLock) { durableNamespaces.add(next.first) }
            } catch (e: Exception) {
                // Requeue the batch unless a newer one for the namespace is already waiting.
                synchronized(queueLock) {
                    if (!pending.containsKey(next.first)) pending[next.first] = next.second
                    // After a failure the batch waits until a later save or close schedules
                    // another drain.
                    scheduled = false
                }
                Log.w(TAG, "Personal statistics write deferred")
                return
            }
        }
    }

    // Fetches the newest 1024 rows and returns them oldest first, skipping invalid rows. For last
    // values 5, 3 and 9 the query yields 9, 5, 3 and the result is 3, 5, 9.
    private fun readRows(db: SQLiteDatabase, namespace: String): List<CandidateChoiceStatistic> =
        db.rawQuery(
            "SELECT scope,text,count,last FROM choices WHERE namespace=? " +
                "ORDER BY last DESC LIMIT ?",
            arrayOf(namespace, ROWS_PER_NAMESPACE.toString()),
        ).use { cursor ->
            val rows = mutableListOf<CandidateChoiceStatistic>()
            while (cursor.moveToNext()) {
                val item = CandidateChoiceStatistic(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getInt(2),
                    cursor.getLong(3),
                ).takeIf(::valid) ?: continue
                rows.add(item)
            }
            rows.asReversed()
        }

    private fun writeChanges(
        db: SQLiteDatabase,
        namespace: String,
        choices: List<CandidateChoiceStatistic>,
    ) {
        db.beginTransaction()
        try {
            // Diffs against stored rows: keys missing from the new list are deleted, and only new
            // or changed items are written.
            val stored = readRows(db, namespace).associateBy { it.scope to it.text }
            val retained = choices.associateBy { it.scope to it.text }
            for (key in stored.keys) {
                if (!retained.containsKey(key)) {
                    db.delete(
                        "choices",
                        "namespace=? AND scope=? AND text=?",
                        arrayOf(namespace, key.first, key.second),
                    )
                }
            }
            for ((key, item) in retained) {
                if (stored[key] == item) continue
                val values = ContentValues().apply {
                    put("namespace", namespace)
                    put("scope", item.scope)
                    put("text", item.text)
                    put("count", item.count)
                    put("last", item.last)
                }
                // A failed insert throws before the transaction is marked successful, so the whole
                // batch rolls back and drain puts it back in the queue.
                check(db.insertWithOnConflict("choices", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
            }
            // Records the namespace even when choices is empty, which lets load tell an empty list
            // from a namespace that was never saved.
            db.execSQL("INSERT OR IGNORE INTO namespaces(name) VALUES (?)", arrayOf(namespace))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    internal fun awaitWrites() {
        // The empty task runs only after every task queued before it, including any drain.
        writer.submit(Runnable {}).get(10, TimeUnit.SECONDS)
    }

    override fun close() {
        synchronized(queueLock) {
            if (closed) return
            closed = true
            // This final drain writes what is still queued, and the helper is closed only after
            // it. shutdown still lets queued tasks run.
            writer.execute {
                drain()
                synchronized(databaseLock) { helper.close() }
            }
            writer.shutdown()
        }
    }

    companion object {
        private const val DATABASE_NAME = "candidate-learning.db"
        private const val DATABASE_VERSION = 1
        private const val TAG = "CandidateLearning"
        private const val ROWS_PER_NAMESPACE = 1024
        private val NAMESPACES = setOf("zh_choice_statistics", "en_choice_statistics")
        @Volatile
        private var instance: SqliteCandidateStatisticsStore? = null

        /**
         * Double-checked locking on the volatile field creates at most one shared instance.
         */
        fun shared(context: Context): SqliteCandidateStatisticsStore =
            instance ?: synchronized(Companion) {
                instance ?: SqliteCandidateStatisticsStore(
                    context.applicationContext,
                ).also { instance = it }
            }

        /**
         * Both strings must be non-blank, at most 128 characters and free of control characters.
         * For example, a count of 0 or a scope of 129 characters is rejected.
         */
        private fun valid(item: CandidateChoiceStatistic): Boolean =
            item.scope.isNotBlank() &&
                item.scope.length <= 128 &&
                item.text.isNotBlank() &&
                item.text.length <= 128 &&
                item.scope.none(Char::isISOControl) &&
                item.text.none(Char::isISOControl) &&
                item.count in 1..1000 &&
                item.last in 1..Long.MAX_VALUE / 2
    }
}
