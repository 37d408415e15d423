/*
 * Which speech recognizer a voice request runs on.
 */
package com.zenletra.ime

enum class VoiceRecognizerBackend { ON_DEVICE, SYSTEM }
