/*
 * Builds an immutable pinyin and English lexicon from a bundled JSON resource or from a read-only
 * SQLite dictionary. Both sources are first reshaped into one form: section name mapped to term,
 * mapped to a list of values. fromSections turns that form into a PinyinLexicon, checks the
 * required sections and binds phrase continuations. The database path checks the schema, the
 * metadata and integrity before it reads anything. It then prefers a packed snapshot and falls
 * back to the entries table when there is no snapshot or the snapshot fails a check.
 */
package com.zenletra.ime

import android.database.sqlite.SQLiteDatabase
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * When the constructor is called directly, pinyinSyllables defaults to the keys of syllables;
 * fromSections always passes its own value.
 */
data class PinyinLexicon(
    val version: Long,
    val bundledPhrases: Map<String, List<String>>,
    val syllables: Map<String, String>,
    val next: Map<String, List<String>>,
    val commonHomophones: Map<String, List<String>>,
    val everydayPinyinPhrases: Map<String, List<String>>,
    val defaults: List<String>,
    val englishWords: List<String>,
    val englishNext: Map<String, List<String>>,
    val englishTypos: Map<String, String>,
    val englishDefaults: List<String>,
    val pinyinSyllables: Set<String> = syllables.keys,
    val phraseLexicon: Map<String, List<String>> = emptyMap(),
    val phraseWeights: Map<String, String> = emptyMap(),
    val precompiledContinuations: BoundPhraseContinuations? = null,
    val cacheControl: LexiconCacheControl? = null,
    val punctuationDefaults: List<String> = emptyList(),
) {
    companion object {
        // Sections handed over from the packed file as they are, without copying their values.
        private val LAZY_SECTIONS = setOf(
            "phraseLexicon",
            "commonHomophones",
            "phraseWeights",
            "phraseContinuations",
        )
        /**
         * These are the sections read from a packed snapshot, whereas the entries-table path keeps
         * whatever category names the table holds.
         */
        private val SECTION_NAMES = listOf(
            "bundledPhrases",
            "syllables",
            "next",
            "commonHomophones",
            "everydayPinyinPhrases",
            "defaults",
            "englishWords",
            "englishNext",
            "englishTypos",
            "englishDefaults",
            "pinyinSyllables",
            "phraseLexicon",
            "phraseWeights",
            "phraseContinuations",
            "punctuationDefaults",
        )

        /**
         * requireNotNull throws if the resource is missing, and the top-level version key becomes
         * the version rather than a section.
         */
        fun fixture(): PinyinLexicon {
            val source = requireNotNull(PinyinLexicon::class.java.getResourceAsStream("/pinyin-lexicon-source.json"))
                .bufferedReader()
                .use { it.readText() }
            val root = Json.parseToJsonElement(source).jsonObject
            val sections = root.filterKeys { it != "version" }.mapValues { (_, value) ->
                if (value is JsonArray) {
                    // A top-level array becomes one term keyed by the empty string. For example,
                    // "defaults": ["a", "b"] gives {"" to ["a", "b"]}, which is where fromSections
                    // reads list sections.
                    mapOf("" to value.map { it.jsonPrimitive.content })
                } else {
                    // A scalar value is wrapped in a one-item list, so {"ni": "x"} and {"ni":
                    // ["x"]} give the same shape.
                    value.jsonObject.mapValues { (_, item) ->
                        if (item is JsonArray) item.map { it.jsonPrimitive.content }
                        else listOf(item.jsonPrimitive.content)
                    }
                }
            }

            return fromSections(
                version = root.getValue("version").jsonPrimitive.long,
                sections = sections,
            )
        }

        /**
         * Runs the same schema and metadata checks as readDatabase and returns only the stored
         * version.
         */
        fun readDatabaseVersion(file: File): Long {
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                return databaseVersion(db)
            }
        }

        fun readDatabase(file: File, snapshotDirectory: File? = null): PinyinLexicon {
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                val version = databaseVersion(db)
                // Any first result other than "ok" aborts the load with IllegalArgumentException
                // before content is read.
                db.rawQuery("PRAGMA quick_check", null).use { result ->
                    require(result.moveToFirst() && result.getString(0) == "ok")
                }
                // A missing or unusable packed snapshot falls back to the entries table.
                snapshotDirectory?.let { directory ->
                    runCatching {
                        // runCatching swallows every exception thrown here, including the version
                        // check, empty phraseWeights values or a failed require in fromSections.
                        // The load then continues with the entries table, as it also does when
                        // extractFromDatabase returns null.
                        PackedLexiconFile.extractFromDatabase(db, directory)?.let { packed ->
                            require(packed.version == version) { "Packed dictionary version mismatch" }
                            packed.requireNonEmptyValues("phraseWeights")
                            // Non-lazy sections are copied into plain lists per term.
                            val sections = SECTION_NAMES.associateWith { name ->
                                packed.section(name).let { values ->
                                    if (name in LAZY_SECTIONS) values else values.mapValues { it.value.toList() }
                                }
                            }
                            // The trailing lambda becomes the result's cacheControl, which lets
                            // callers ask the packed file to trim its decoded values. The return
                            // below exits readDatabase with this lexicon.
                            fromSections(version, sections) { packed.trimDecodedValues() }
                        }
                    }.getOrNull()?.let { return it }
                }
                // Linked maps keep categories, terms and values in rowid order, so singles later
                // picks the earliest row's value for each term.
                val sections = linkedMapOf<String, MutableMap<String, MutableList<String>>>()
                // The whole load fails on more than 500,000 rows, on a blank value or one longer
                // than 128 characters, or on a term longer than 96 characters.
                db.rawQuery(
                    "SELECT category, term, value FROM entries ORDER BY rowid",
                    null,
                ).use { cursor ->
                    require(cursor.count <= 500_000)
                    while (cursor.moveToNext()) {
                        require(cursor.getString(2).isNotBlank() && cursor.getString(2).length <= 128)
                        require(cursor.getString(1).length <= 96)
                        // A repeated category and term appends its value, so a term spread over
                        // several rows collects all of its values.
                        sections.getOrPut(cursor.getString(0)) { linkedMapOf() }
                            .getOrPut(cursor.getString(1)) { mutableListOf() }
                            .add(cursor.getString(2))
                    }
                }
                // Unlike the snapshot path, failures here are not caught and propagate to the
                // caller.
                return fromSections(version, sections)
            }
        }

        /**
         * The SQLite user version must be 1, and metadata must hold exactly one row with
         * schema_version 1 and a positive version, which is returned.
         */
        private fun databaseVersion(db: SQLiteDatabase): Long {
            require(db.version == 1) { "Unsupported dictionary schema" }
            db.rawQuery("SELECT version, schema_version FROM metadata", null).use { metadata ->
                require(metadata.count == 1 && metadata.moveToFirst() && metadata.getInt(1) == 1)
                return metadata.getLong(0).also { require(it > 0) }
            }
        }

        /**
         * Term maps are taken as they are, list sections come from the empty-string term, and
         * pinyinSyllables falls back to the syllables keys when its list is empty or missing.
         */
        private fun fromSections(
            version: Long,
            sections: Map<String, Map<String, List<String>>>,
            cacheControl: LexiconCacheControl? = null,
        ): PinyinLexicon {
            val lexicon = PinyinLexicon(
                version = version,
                bundledPhrases = sections.section("bundledPhrases"),
                syllables = sections.singles("syllables"),
                next = sections.section("next"),
                commonHomophones = sections.section("commonHomophones"),
                everydayPinyinPhrases = sections.section("everydayPinyinPhrases"),
                defaults = sections.section("defaults")[""].orEmpty(),
                englishWords = sections.section("englishWords")[""].orEmpty(),
                englishNext = sections.section("englishNext"),
                englishTypos = sections.singles("englishTypos"),
                englishDefaults = sections.section("englishDefaults")[""].orEmpty(),
                pinyinSyllables = sections.section("pinyinSyllables")[""].orEmpty().toSet()
                    .ifEmpty { sections.singles("syllables").keys },
                phraseLexicon = sections.section("phraseLexicon"),
                phraseWeights = ScalarLexiconSection(sections.section("phraseWeights")),
                cacheControl = cacheControl,
                punctuationDefaults = sections.section("punctuationDefaults")[""].orEmpty(),
            )
            // These five sections must be non-empty whichever source supplied them.
            require(lexicon.syllables.isNotEmpty())
            require(lexicon.bundledPhrases.isNotEmpty())
            require(lexicon.englishWords.isNotEmpty())
            require(lexicon.defaults.isNotEmpty())
            require(lexicon.englishDefaults.isNotEmpty())
            // Binding needs the finished lexicon, so continuations are attached through copy only
            // after the checks pass; without any, precompiledContinuations stays null.
            val continuations = sections.section("phraseContinuations")
            return if (continuations.isEmpty()) lexicon else lexicon.copy(
                precompiledContinuations = BoundPhraseContinuations.bind(lexicon, continuations),
            )
        }

        /**
         * A missing section reads as an empty map.
         */
        private fun Map<String, Map<String, List<String>>>.section(name: String) =
            this[name].orEmpty()

        /**
         * A term whose list is empty makes first() throw NoSuchElementException.
         */
        private fun Map<String, Map<String, List<String>>>.singles(name: String): Map<String, String> =
            section(name).mapValues { (_, values) -> values.first() }
    }
}
