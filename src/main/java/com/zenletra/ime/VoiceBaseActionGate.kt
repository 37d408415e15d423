/*
 * launch marks the state busy, runs the action on the given scope, then publishes the action's
 * returned message, or a fixed error text if it throws, with revision raised by one.
 */
package com.zenletra.ime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Runs at most one action at a time and publishes its result message. */
class VoiceBaseActionGate(private val scope: CoroutineScope) {
    private val mutableState = MutableStateFlow(VoiceBaseActionState())
    val state: StateFlow<VoiceBaseActionState> = mutableState.asStateFlow()

    @Synchronized
    fun launch(action: suspend () -> String): Boolean {
        // A call made while busy is rejected with false, not queued.
        if (mutableState.value.busy) return false
        mutableState.value = VoiceBaseActionState(
            busy = true,
            message = "正在处理基础模型…",
            revision = mutableState.value.revision,
        )
        scope.launch {
            val message = try {
                action()
            } catch (throwable: Throwable) {
                "操作未完成，请稍后重试"
            }
            // Locks the same monitor as launch, so a new launch cannot interleave with the busy
            // flag being cleared.
            synchronized(this@VoiceBaseActionGate) {
                mutableState.value = VoiceBaseActionState(
                    busy = false,
                    message = message,
                    revision = mutableState.value.revision + 1,
                )
            }
        }
        return true
    }
}
