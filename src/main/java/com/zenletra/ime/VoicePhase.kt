package com.zenletra.ime

/** Where a dictation session stands, from idle through listening to its result. */
internal enum class VoicePhase { IDLE, LISTENING, LOCKED, PROCESSING, SUCCESS, ERROR }
