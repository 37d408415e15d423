/*
 * The feedback state kept in lexicon-feedback.json: a random installation id tied to no account, the
 * transition counts recorded per context-model revision, and the batch in flight until the server
 * answers for it. No typed text is kept, only transition ids and their counts.
 */
package com.zenletra.ime

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

internal class LexiconFeedbackQueue(text: String? = null) {
    var installationId: String = UUID.randomUUID().toString()
        private set
    var inflight: LexiconFeedbackBatch? = null
        private set
    private val pending = sortedMapOf<Long, MutableMap<String, Int>>()

    init {
        if (text != null) {
            val root = Json.parseToJsonElement(text).jsonObject
            installationId = root.getValue("installationId").jsonPrimitive.content
            inflight = root["inflight"]?.jsonObject?.let(::decodeBatch)
            root.getValue("pending").jsonObject.forEach { (revision, counts) ->
                pending[revision.toLong()] = counts.jsonObject.mapValuesTo(mutableMapOf()) { it.value.jsonPrimitive.int }
            }
        }
    }

    fun record(revision: Long, id: String) {
        // Once MAX_TRANSITIONS ids wait, new ids are dropped and known ones still count, so the
        // state stays well under the repository's 128 KiB read limit.
        if (pending[revision]?.containsKey(id) != true && pending.values.sumOf { it.size } >= MAX_TRANSITIONS) return
        pending.getOrPut(revision) { mutableMapOf() }.merge(id, 1, Int::plus)
    }

    /**
     * The batch in flight is sent again until the server answers for it; otherwise the oldest
     * revision's counts move into a new batch.
     */
    fun batch(): LexiconFeedbackBatch? {
        inflight?.let { return it }
        val revision = pending.keys.firstOrNull() ?: return null
        return LexiconFeedbackBatch(UUID.randomUUID().toString(), revision, pending.remove(revision)!!.toMap())
            .also { inflight = it }
    }

    fun acknowledge(batchId: String) {
        if (inflight?.batchId == batchId) inflight = null
    }

    fun matches(installation: String, batchId: String): Boolean =
        installationId == installation && inflight?.batchId == batchId

    /** The upload body: the installation, the batch and its counts keyed by transition id. */
    fun payload(batch: LexiconFeedbackBatch): String = buildJsonObject {
        put("schemaVersion", 1)
        put("installationId", installationId)
        encodeBatch(batch).forEach { (key, value) -> put(key, value) }
    }.toString()

    fun encode(): String = buildJsonObject {
        put("installationId", installationId)
        put("pending", buildJsonObject {
            pending.forEach { (revision, counts) -> put(revision.toString(), buildJsonObject { counts.forEach { put(it.key, it.value) } }) }
        })
        inflight?.let { put("inflight", encodeBatch(it)) }
    }.toString()

    private fun encodeBatch(batch: LexiconFeedbackBatch) = buildJsonObject {
        put("batchId", batch.batchId)
        put("revision", batch.revision)
        put("observations", buildJsonObject { batch.observations.forEach { put(it.key, it.value) } })
    }

    private fun decodeBatch(root: JsonObject) = LexiconFeedbackBatch(
        root.getValue("batchId").jsonPrimitive.content,
        root.getValue("revision").jsonPrimitive.long,
        root.getValue("observations").jsonObject.mapValues { it.value.jsonPrimitive.int },
    )

    private companion object {
        const val MAX_TRANSITIONS = 512
    }
}
