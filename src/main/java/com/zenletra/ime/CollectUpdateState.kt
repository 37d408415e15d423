/*
 * Collects repository state, advancing the coordinator each time a READY state is emitted.
 */
package com.zenletra.ime

internal suspend fun collectUpdateState(
    repository: AppUpdateRepository,
    coordinator: AppUpdateInstallCoordinator,
) {
    repository.state.collect(AdvanceWhenReadyCollector(coordinator))
}
