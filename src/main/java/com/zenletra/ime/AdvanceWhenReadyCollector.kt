/*
 * Calls coordinator.advance for each emitted state in the READY phase and ignores emissions in
 * every other phase.
 */
package com.zenletra.ime

import kotlinx.coroutines.flow.FlowCollector

internal class AdvanceWhenReadyCollector(
    private val coordinator: AppUpdateInstallCoordinator,
) : FlowCollector<AppUpdateState> {
    override suspend fun emit(value: AppUpdateState) {
        if (value.phase == AppUpdatePhase.READY) {
            coordinator.advance()
        }
    }
}
