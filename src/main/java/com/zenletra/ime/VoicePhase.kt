package com.zenletra.ime

/** Where a dictation session stands, from idle through listening to its result. */
enum class VoicePhase { IDLE, LISTENING, LOCKED, PROCESSING, SUCCESS, ERROR }
