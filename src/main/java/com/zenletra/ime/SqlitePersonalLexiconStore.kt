/*
 * Stores small maps from text keys to ordered lists of text values in a SQLite database, one map
 * per fixed namespace, and writes them on a single background thread. save checks the map, copies
 * it into a pending queue that keeps only the newest snapshot per namespace, and schedules drain,
 * which applies each snapshot as one transaction. load answers from that queue first. Otherwise it
 * reads on the same writer thread, so the read runs after any writes already queued. queueLock
 * guards the queue and the flags, databaseLock guards database access, and the code never holds
 * both at once. A failed read marks the store unreadable, which blocks later loads and saves and
 * stops drain; close queues one last drain and then closes the database.
 */
package com.zenletra.ime

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class SqlitePersonalLexiconStore(
    context: Context,
    private val beforeWrite: () -> Unit = {},
) : PersonalLexiconStore, AutoCloseable {
    // Used only for the size check made before each open.
    private val databaseFile = context.applicationContext.getDatabasePath(DATABASE_NAME)
    private val writer = Executors.newSingleThreadExecutor { command ->
        Thread(command, "ime-personal-lexicon-writer").apply {
            // A daemon writer thread does not keep the JVM alive, so queued writes can be lost if
            // the process exits first.
            isDaemon = true
        }
    }
    private val databaseLock = Any()
    private val queueLock = Any()
    private var closed = false
    // True while a drain task is queued or running, so save schedules at most one.
    private var scheduled = false
    // Set once by any failed read and never cleared.
    private var unreadable = false
    // Newest unwritten snapshot per namespace. Replacing a key keeps its place in the iteration
    // order, and drain writes in that order.
    private val pending = linkedMapOf<String, Map<String, List<String>>>()
    // Namespaces confirmed to be in the database, either read back or written successfully.
    private val durableNamespaces = mutableSetOf<String>()
    private val helper = object : SQLiteOpenHelper(
        context.applicationContext,
        DATABASE_NAME,
        null,
        SCHEMA_VERSION,
        DatabaseErrorHandler { throw SQLiteException("Personal lexicon database is corrupt") },
    ) {
        // The namespaces row marks a namespace as saved even when its map is empty. Key ordinals
        // give key order, and value ordinals are each value's position 0..n-1 within its key.
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE namespaces (name TEXT PRIMARY KEY NOT NULL)",
            )
            db.execSQL(
                "CREATE TABLE lexicon_keys (namespace TEXT NOT NULL, key TEXT NOT NULL, ordinal INTEGER NOT NULL, PRIMARY KEY(namespace,key))",
            )
            db.execSQL(
                "CREATE TABLE lexicon_values (namespace TEXT NOT NULL, key TEXT NOT NULL, value TEXT NOT NULL, ordinal INTEGER NOT NULL, PRIMARY KEY(namespace,key,value))",
            )
        }

        override fun onUpgrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int,
        ) {
            throw IllegalStateException("Unsupported personal lexicon migration: $oldVersion -> $newVersion")
        }
    }

    // Returns null for a namespace that was never saved. Errors thrown by the task arrive wrapped
    // in ExecutionException, and after 10 seconds get throws TimeoutException while the read keeps
    // running.
    override fun load(namespace: String): Map<String, List<String>>? {
        limits(namespace)
        val task = synchronized(queueLock) {
            check(!closed) { "Personal lexicon store is closed" }
            pending[namespace]?.let { return it }
            check(!unreadable) { "Personal lexicon database is unavailable" }
            writer.submit(Callable {
                // Checked again because a save may have queued a snapshot between submission and
                // execution.
                synchronized(queueLock) { pending[namespace] }
                    ?: try {
                        synchronized(databaseLock) {
                            readRows(openDatabase(), namespace)
                        }?.also {
                            synchronized(queueLock) { durableNamespaces += namespace }
                        }
                    } catch (error: Exception) {
                        // Any failure counts here, including the size bound and the integrity
                        // checks in readRows.
                        synchronized(queueLock) { unreadable = true }
                        throw error
                    }
            })
        }
        return task.get(10, TimeUnit.SECONDS)
    }

    // True only when the namespace's data is known to be in the database and no newer unwritten
    // snapshot waits for it.
    override fun permitsLegacyRemoval(namespace: String): Boolean {
        limits(namespace)
        return synchronized(queueLock) {
            !closed &&
                !unreadable &&
                namespace in durableNamespaces &&
                namespace !in pending
        }
    }

    override fun save(namespace: String, entries: Map<String, List<String>>) {
        // Checked and copied before locking, so invalid input throws IllegalArgumentException and
        // nothing is queued.
        val snapshot = snapshot(namespace, entries)
        synchronized(queueLock) {
            check(!closed) { "Personal lexicon store is closed" }
            check(!unreadable) { "Personal lexicon database is unavailable" }
            pending[namespace] = snapshot
            if (!scheduled) {
                scheduled = true
                writer.execute(::drain)
            }
        }
    }

    private fun drain() {
        // Snapshots whose write failed are skipped until a newer snapshot replaces them.
        val failed = mutableMapOf<String, Map<String, List<String>>>()
        while (true) {
            val change = synchronized(queueLock) {
                val entry = pending.entries.firstOrNull { !failed.containsKey(it.key) || failed[it.key] !== it.value }
                // A failed snapshot stays in pending, so load still returns it and
                // permitsLegacyRemoval stays false. scheduled is cleared under queueLock, so a
                // later save starts a new drain.
                if (entry == null || unreadable) {
                    scheduled = false
                    return
                }
                entry.toPair()
            }
            val (namespace, entries) = change
            try {
                synchronized(databaseLock) {
                    // An exception from this hook counts as a failed write for this snapshot.
                    beforeWrite()
                    writeChanges(openDatabase(), namespace, entries)
                }
                synchronized(queueLock) {
                    durableNamespaces += namespace
                    // Kept if a newer snapshot replaced this one during the write.
                    if (pending[namespace] === entries) pending.remove(namespace)
                }
            } catch (_: Exception) {
                failed[namespace] = entries
                Log.w("PersonalLexicon", "Personal lexicon write deferred")
            }
        }
    }

    private fun openDatabase(): SQLiteDatabase {
        // Limit is 16 MiB. File.length() returns 0 for a missing file, so the first open passes.
        check(databaseFile.length() <= MAX_DATABASE_BYTES) { "Personal lexicon database exceeds its bound" }
        return helper.writableDatabase
    }

    // Rejects any stored data that breaks the limits or ordering with IllegalStateException. When
    // keyOrdinals is given, it is filled with each key's stored ordinal for writeChanges.
    private fun readRows(
        db: SQLiteDatabase,
        namespace: String,
        keyOrdinals: MutableMap<String, Long>? = null,
    ): Map<String, List<String>>? {
        val (keyLimit, valueLimit) = limits(namespace)
        val exists = db.rawQuery(
            "SELECT name FROM namespaces WHERE name=?",
            arrayOf(namespace),
        ).use { it.moveToFirst().also { found -> check(!found || !it.moveToNext()) } }
        val entries = linkedMapOf<String, MutableList<String>>()
        var previousKeyOrdinal = -1L
        db.rawQuery(
            "SELECT key,ordinal FROM lexicon_keys WHERE namespace=? ORDER BY ordinal LIMIT ?",
            arrayOf(namespace, (keyLimit + 1).toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                check(entries.size < keyLimit)
                check(cursor.getType(0) == Cursor.FIELD_TYPE_STRING)
                check(cursor.getType(1) == Cursor.FIELD_TYPE_INTEGER)
                val key = cursor.getString(0)
                val ordinal = cursor.getLong(1)
                // Key ordinals must strictly increase, and keys must be unique and pass validText.
                check(validText(key) && ordinal > previousKeyOrdinal && key !in entries)
                entries[key] = mutableListOf()
                keyOrdinals?.put(key, ordinal)
                previousKeyOrdinal = ordinal
            }
        }
        // For example, 512 × 8 = 4096 value rows for learned_phrases.
        val valueCapacity = keyLimit * valueLimit
        db.rawQuery(
            "SELECT key,value,ordinal FROM lexicon_values WHERE namespace=? ORDER BY key,ordinal LIMIT ?",
            arrayOf(namespace, (valueCapacity + 1).toString()),
        ).use { cursor ->
            var count = 0
            while (cursor.moveToNext()) {
                check(++count <= valueCapacity)
                check(cursor.getType(0) == Cursor.FIELD_TYPE_STRING)
                check(cursor.getType(1) == Cursor.FIELD_TYPE_STRING)
                check(cursor.getType(2) == Cursor.FIELD_TYPE_INTEGER)
                // A value row whose key has no key row fails.
                val values = entries[cursor.getString(0)] ?: error("Required value was null.")
                val value = cursor.getString(1)
                check(values.size < valueLimit)
                check(
                    validText(value) &&
                        value !in values &&
                        cursor.getType(2) == Cursor.FIELD_TYPE_INTEGER &&
                        cursor.getLong(2) == values.size.toLong(),
                )
                values += value
            }
        }
        // A namespace row with no keys is a valid empty map, but key rows without a namespace row
        // are an error.
        check(exists || entries.isEmpty()) { "Personal lexicon has rows without a namespace" }
        // Passed through snapshot again to return an unmodifiable, checked copy.
        return if (exists) snapshot(namespace, entries) else null
    }

    private fun writeChanges(
        db: SQLiteDatabase,
        namespace: String,
        entries: Map<String, List<String>>,
    ) {
        // If anything throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // whole diff back.
        db.beginTransaction()
        try {
            val keyOrdinals = linkedMapOf<String, Long>()
            // Invalid stored rows throw here, inside drain's catch, so they defer the write rather
            // than mark the store unreadable.
            val current = readRows(db, namespace, keyOrdinals).orEmpty()
            val maxKeyOrdinal = keyOrdinals.values.maxOrNull() ?: -1L
            // Once ordinals would overflow, keys are renumbered by their position.
            val overflow = maxKeyOrdinal > Long.MAX_VALUE - limits(namespace).first
            var nextKeyOrdinal = if (overflow) 0L else maxKeyOrdinal + 1
            var previousOrdinal = -1L
            // Keys dropped from the new map lose their value rows as well.
            current.keys.filterNot { it in entries }.forEach { key ->
                db.delete("lexicon_values", "namespace=? AND key=?", arrayOf(namespace, key))
                db.delete("lexicon_keys", "namespace=? AND key=?", arrayOf(namespace, key))
            }
            entries.entries.forEachIndexed { entryIndex, (key, target) ->
                val existingOrdinal = keyOrdinals[key]?.takeIf { it > previousOrdinal }
                val ordinal = when {
                    overflow -> entryIndex.toLong()
                    existingOrdinal != null -> existingOrdinal
                    else -> nextKeyOrdinal.also { nextKeyOrdinal += 1 }
                }
                // New keys are inserted; existing keys are written only when their ordinal
                // changed.
                if (key !in current) {
                    db.insertOrThrow(
                        "lexicon_keys",
                        null,
                        ContentValues().apply {
                            put("namespace", namespace)
                            put("key", key)
                            put("ordinal", ordinal)
                        },
                    )
                } else if (keyOrdinals[key] != ordinal) {
                    db.update(
                        "lexicon_keys",
                        ContentValues().apply { put("ordinal", ordinal) },
                        "namespace=? AND key=?",
                        arrayOf(namespace, key),
                    )
                }
                previousOrdinal = ordinal
                val previous = current[key].orEmpty()
                // Values no longer present are deleted first. The primary key does not cover
                // ordinal, so rows may share an ordinal in the middle of the update.
                previous.filterNot { it in target }.forEach { value ->
                    db.delete(
                        "lexicon_values",
                        "namespace=? AND key=? AND value=?",
                        arrayOf(namespace, key, value),
                    )
                }
                // New values are inserted at their index, and moved values get their new index.
                target.forEachIndexed { index, value ->
                    val previousIndex = previous.indexOf(value)
                    if (previousIndex < 0) {
                        db.insertOrThrow(
                            "lexicon_values",
                            null,
                            ContentValues().apply {
                                put("namespace", namespace)
                                put("key", key)
                                put("value", value)
                                put("ordinal", index)
                            },
                        )
                    } else if (previousIndex != index) {
                        db.update(
                            "lexicon_values",
                            ContentValues().apply { put("ordinal", index) },
                            "namespace=? AND key=? AND value=?",
                            arrayOf(namespace, key, value),
                        )
                    }
                }
            }
            // Recorded even for an empty map, so load later returns an empty map rather than null.
            db.execSQL("INSERT OR IGNORE INTO namespaces(name) VALUES (?)", arrayOf(namespace))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // Waits behind a no-op task for every task queued before it. After close it waits for the
    // executor to finish instead, and fails if that takes more than 10 seconds.
    internal fun awaitWrites() {
        val task = synchronized(queueLock) {
            if (closed) null else writer.submit(Runnable {})
        }
        if (task == null) {
            check(writer.awaitTermination(10, TimeUnit.SECONDS))
        } else {
            task.get(10, TimeUnit.SECONDS)
        }
    }

    // A second call does nothing. The final drain runs whatever the scheduled flag says, and
    // shutdown lets queued tasks finish while later load and save calls fail their closed check.
    override fun close() {
        synchronized(queueLock) {
            if (!closed) {
                closed = true
                writer.execute {
                    try {
                        drain()
                    } finally {
                        synchronized(databaseLock) {
                            helper.close()
                        }
                    }
                }
                writer.shutdown()
            }
        }
    }

    companion object {
        const val DATABASE_NAME = "personal-lexicon.db"
        private const val SCHEMA_VERSION = 1
        private const val MAX_DATABASE_BYTES = 16L * 1024L * 1024L

        /**
         * Returns the key limit and the per-key value limit. An unknown namespace throws
         * IllegalArgumentException, and load, permitsLegacyRemoval, save and readRows reach this
         * before doing any work.
         */
        private fun limits(namespace: String): Pair<Int, Int> =
            when (namespace) {
                "learned_phrases" -> 512 to 8
                "online_phrases" -> 64 to 6
                "learned_associations" -> 256 to 6
                else -> throw IllegalArgumentException("Unknown personal lexicon namespace")
            }

        /**
         * The copies are unmodifiable, so later changes to the caller's collections do not reach
         * queued data. associate keeps the caller's key order.
         */
        private fun snapshot(
            namespace: String,
            entries: Map<String, List<String>>,
        ): Map<String, List<String>> {
            val (keyLimit, valueLimit) = limits(namespace)
            require(entries.size <= keyLimit)
            return entries.map { (key, values) ->
                require(validText(key))
                require(values.size <= valueLimit)
                require(values.all(::validText) && values.toSet().size == values.size)
                key to Collections.unmodifiableList(values.toList())
            }.associate { it }
                .let(Collections::unmodifiableMap)
        }

        /**
         * Counts UTF-16 units, so the limit is 128 units. Every surrogate must be paired: a low
         * surrogate at index 0, or a high surrogate at the end, fails.
         */
        private fun validText(text: String): Boolean =
            text.isNotBlank() &&
                text.length <= 128 &&
                text.none(Char::isISOControl) &&
                text.indices.all { index ->
                    if (text[index].isHighSurrogate()) {
                        index + 1 < text.length && text[index + 1].isLowSurrogate()
                    } else {
                        !text[index].isLowSurrogate() || (index > 0 && text[index - 1].isHighSurrogate())
                    }
                }

        @Volatile
        private var shared: SqlitePersonalLexiconStore? = null

        /**
         * Returns the current instance while it is open. If it was closed, this waits for its
         * final writes to finish before opening a new one, so two instances do not write the file
         * at once. A store made here always uses the no-op beforeWrite.
         */
        fun shared(context: Context): SqlitePersonalLexiconStore =
            synchronized(this) {
                shared?.takeIf { store -> synchronized(store.queueLock) { !store.closed } }?.let { return it }
                shared?.awaitWrites()
                SqlitePersonalLexiconStore(context.applicationContext).also { shared = it }
            }
    }
}
