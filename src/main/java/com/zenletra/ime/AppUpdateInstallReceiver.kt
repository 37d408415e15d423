/*
 * Receives PackageInstaller session results and hands each intent to the shared coordinator.
 * goAsync keeps the broadcast alive until handling ends.
 */
package com.zenletra.ime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AppUpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val repository = AppUpdateRepository.get(context)
        val finish = goAsync()
        val coordinator = AppUpdateInstallCoordinator.get(context)
        coordinator.attach(repository)
        coordinator.onResult(intent) { finish.finish() }
    }
}
