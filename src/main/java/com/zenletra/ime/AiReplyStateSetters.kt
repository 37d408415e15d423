package com.zenletra.ime

/*
 * The AI state of the service as setter functions, for the callers that set it by call rather than
 * by assignment (generateReply). They live outside the class, where they cannot clash with the
 * properties' own JVM setters.
 */

internal fun AixKeyboardService.setSuggestions(value: List<String>) {
    suggestions = value
}

internal fun AixKeyboardService.setGenerating(value: Boolean) {
    generating = value
}

internal fun AixKeyboardService.setAiLoadingButton(value: String?) {
    aiLoadingButton = value
}

internal fun AixKeyboardService.setAiReplyFilled(value: Boolean) {
    aiReplyFilled = value
}

internal fun AixKeyboardService.setAiStatus(value: String) {
    aiStatus = value
}
