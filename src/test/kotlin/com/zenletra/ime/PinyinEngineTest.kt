/*
 * Checks, through ChineseCandidateOwner, that the bundled lexicon and context model rank 你好 among
 * the first three candidates for both full pinyin and T9 digit input. It also checks that
 * PinyinReadingMatcher treats an apostrophe after a locked syllable as a separator. Both executor
 * and deliver run their work inline, so each query calls back before returning and its state can
 * be asserted right after.
 */
package com.zenletra.ime

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinyinEngineTest {
    @Test
    fun bundledLexiconGivesCandidatesForPinyinAndT9() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The lexicon installed from the bundled database and the bundled context model, as the
        // owner's factory receives them.
        val lexicon = LexiconDatabaseRepository(context).installed()
        val model = ContextModelRepository(context).installed()
        assertEquals(1L, lexicon!!.version)
        val preferences = context.getSharedPreferences("engine-test", Context.MODE_PRIVATE)
        // The factory dereferences both the lexicon and the model with !!. reportFailure throws,
        // so any error inside the owner fails the test.
        val owner = ChineseCandidateOwner(
            executor = { it.run() },
            deliver = { it() },
            factory = { _, installed, contextModel ->
                PinyinEngine(preferences = preferences, lexicon = installed!!, contextModel = contextModel!!)
            },
            reportFailure = { throw AssertionError(it) },
        )
        // Both are supplied before the first query, since the factory cannot build an engine while
        // either is null.
        owner.replaceLexicon(lexicon)
        owner.replaceModel(model)
        var pinyin = CompositionState()
        owner.query(CompositionState(input = "nihao"), "", false) { pinyin = it }
        assertTrue(pinyin.candidates.toString(), "你好" in pinyin.candidates.take(3))

        var t9 = CompositionState()
        // On the phone keypad, 6-4-4-2-6 spells n-i-h-a-o, which the engine must split into the
        // segments ni and hao.
        owner.query(CompositionState(input = "64426"), "", false) { t9 = it }
        assertEquals(listOf("ni", "hao"), t9.t9DisplaySegments.map { it.text })
        // ni must also be offered among the next syllables for this input.
        assertTrue(t9.t9NextSyllables.toString(), "ni" in t9.t9NextSyllables)
        assertTrue(t9.candidates.toString(), "你好" in t9.candidates.take(3))
        owner.close()
    }

    @Test
    fun apostropheAfterLockedSyllableSeparatesTheNextOne() {
        val matcher = PinyinReadingMatcher(listOf("你好" to "ni'hao"))
        // One match with lengths 2 and 3 for ni and hao. These add up to 5 of the 6 characters, so
        // the apostrophe is counted in neither segment.
        assertEquals(listOf(listOf(2, 3)), matcher.matches("ni'hao", locked = listOf("ni")).map { it.lengths })
    }
}
