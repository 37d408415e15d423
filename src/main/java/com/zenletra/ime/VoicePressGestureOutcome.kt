package com.zenletra.ime

/** What a held voice press does when released: lock hands-free, cancel, or keep recording. */
enum class VoicePressGestureOutcome { LOCK, CANCEL, RECORDING }
