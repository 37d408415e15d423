package com.zenletra.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceTranscriptCleanupTest {
    @Test
    fun promptTakesSafeTranscriptsAndOnlyOneCleanStringComesBack() {
        assertEquals("今天很好", VoicePostProcessor.clean("嗯嗯，今天很好，那个"))
        assertTrue(VoiceTranscriptCleanup.inputAllowed("今天天气不错"))
        assertFalse(VoiceTranscriptCleanup.inputAllowed("   "))
        assertTrue("今天天气不错" in VoiceTranscriptCleanup.compose("今天天气不错"))
        // The prompt's example answer is one that the cleaner takes, so a model copying its form is read.
        val example = Regex("""\[[^\]]*]""").find(VoiceTranscriptCleanup.compose("今天天气不错"))!!.value
        assertEquals("今天很好", VoiceTranscriptCleanup.cleaned(example))

        assertEquals("今天天气不错", VoiceTranscriptCleanup.cleaned(" [\"今天天气不错\"] "))
        assertNull(VoiceTranscriptCleanup.cleaned("[\"一\",\"二\"]"))
        assertNull(VoiceTranscriptCleanup.cleaned("{\"text\":\"今天\"}"))
        assertNull(VoiceTranscriptCleanup.cleaned("[\"<think>好</think>\"]"))
        assertNull(VoiceTranscriptCleanup.cleaned("[\"以下是结果\"]"))
        assertNull(VoiceTranscriptCleanup.cleaned("not json"))
    }
}
