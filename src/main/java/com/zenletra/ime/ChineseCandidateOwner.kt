/*
 * Runs all Chinese dictionary work on the given executor through a locked queue that at most one
 * drain task empties at a time, so the engine, lexicon and model fields are touched only from
 * queued actions. Each public method wraps its work as a Work item. A new query drops earlier
 * pending queries, and its result goes back through deliver. Engines are built lazily from the
 * current lexicon and model, and replaceLexicon and replaceModel also push replacements into
 * engines that already exist.
 */
package com.zenletra.ime

import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * Serializes every use of the Chinese dictionaries on the given executor, one
 * task at a time. A new query replaces any query that is still pending.
 */
class ChineseCandidateOwner(
    private val executor: Executor,
    private val deliver: (() -> Unit) -> Unit,
    private val factory: (Boolean, PinyinLexicon?, LocalContextModel?) -> PinyinEngine,
    private val reportFailure: (Throwable) -> Unit = {},
) : AutoCloseable {
    // Guarded by its own monitor; scheduled and closed are read and written only while holding it.
    private val queue = ArrayDeque<Work>()
    private var scheduled = false
    private var closed = false
    private var lexicon: PinyinLexicon? = null
    private var model: LocalContextModel? = null
    private var normal: PinyinEngine? = null
    private var privateEngine: PinyinEngine? = null

    // query marks items that a newer query or close may discard before they run.
    private data class Work(val query: Boolean, val action: () -> Unit)

    fun prepare() = enqueue { engine(false).prepare() }

    fun query(
        state: CompositionState,
        context: String,
        privateMode: Boolean,
        result: (CompositionState) -> Unit,
    ) = enqueue(replaceCoalesced = true) {
        // An engine failure is reported, and the unchanged state is delivered in place of new
        // candidates.
        val next = runCatching {
            val engine = engine(privateMode)
            if (state.input.isEmpty()) {
                val scored = engine.scoredAssociations(context)
                state.copy(candidates = scored.map { it.text }, candidateScores = scored.map { it.score })
            } else if (state.input.any { it !in '2'..'9' }) {
                state.replacePinyinCandidateGroups(engine.candidateGroups(state.input, context))
            } else {
                val candidates = engine.progressiveCandidatesForT9(
                    state.input,
                    state.t9LockedSyllables,
                    context,
                    state.t9LockedInputLengths,
                )
                state.replaceT9Candidates(candidates)
            }
        }.getOrElse { error ->
            reportFailure(error); state
        }
        // closed is checked again at delivery, so a result computed before close is not handed
        // over after it.
        deliver { if (!synchronized(queue) { closed }) result(next) }
    }

    fun learn(reading: String?, word: String, context: String?, privateMode: Boolean = false) =
        enqueue {
            val engine = engine(privateMode)
            reading?.let { engine.recordChoice(it, word) }
            context?.let { engine.recordAssociation(it, word) }
        }

    /** Follow-on words from the online source or local LLM, kept for [prefix] beside the engine's own. */
    fun cacheOnline(prefix: String, values: List<String>) = enqueue { engine(false).cacheOnline(prefix, values) }

    fun learnSentence(text: String, privateMode: Boolean = false) = enqueue {
        // In private mode the sentence is dropped, not recorded in the private engine.
        if (!privateMode) engine(false).recordSentSentence(text)
    }

    fun replaceModel(value: LocalContextModel) = enqueue {
        // Stored so that engines created later by engine() start with this model.
        model = value
        normal?.replaceContextModel(value)
        privateEngine?.replaceContextModel(value)
    }

    fun replaceLexicon(value: PinyinLexicon) = enqueue {
        lexicon = value
        normal?.replaceLexicon(value)
        privateEngine?.replaceLexicon(value)
    }

    fun trim() = enqueue {
        normal?.releaseTransientCaches()
        privateEngine?.releaseTransientCaches()
    }

    override fun close() {
        synchronized(queue) {
            if (closed) return
            queue.removeAll { it.query }
            // The release step must be queued before closed is set, because enqueue refuses work
            // once closed; the monitor is reentrant, so the nested lock is allowed.
            enqueue {
                normal?.releaseTransientCaches(); privateEngine?.releaseTransientCaches()
                normal = null; privateEngine = null; lexicon = null; model = null
            }
            closed = true
        }
    }

    private fun engine(privateMode: Boolean): PinyinEngine = if (privateMode) {
        privateEngine ?: factory(true, lexicon, model).also { privateEngine = it }
    } else {
        normal ?: factory(false, lexicon, model).also { normal = it }
    }

    private fun enqueue(replaceCoalesced: Boolean = false, action: () -> Unit) {
        synchronized(queue) {
            if (closed) return
            // Only pending queries are removed, so learning and replacement steps keep their
            // order.
            if (replaceCoalesced) queue.removeAll { it.query }
            queue.addLast(Work(replaceCoalesced, action))
            if (scheduled) return
            scheduled = true
            executor.execute { drain() }
        }
    }

    private fun drain() {
        while (true) {
            val next = synchronized(queue) {
                // scheduled is cleared under the same lock as the empty check, so a concurrent
                // enqueue either has its item taken here or starts a new drain.
                if (queue.isEmpty()) { scheduled = false; return }
                queue.removeFirst()
            }
            // A failing action is reported, and the loop goes on to the next item.
            runCatching(next.action).onFailure(reportFailure)
        }
    }
}
