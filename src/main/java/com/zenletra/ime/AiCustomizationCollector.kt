/*
 * Suspend callback that applies each new AI customization state to the keyboard service. An equal
 * value only clears a selected opener scene that no longer exists. A changed value first bumps the
 * revision and reply generation. It then cancels the running generation and warmup, clears
 * suggestions and loading state, and posts a regenerate notice.
 */
package com.zenletra.ime

internal class AiCustomizationCollector(
    private val service: AixKeyboardService,
) : suspend (AiCustomizationState) -> Unit {
    override suspend operator fun invoke(value: AiCustomizationState) {
        // An equal state keeps current suggestions and generation, skipping the reset below.
        if (value == service.aiCustomization) {
            if (value.openerScenes.none { scene -> scene.id == service.selectedOpenerSceneId }) {
                service.selectedOpenerSceneId = null
            }
            service.aiCustomization = value
            return
        }
        service.aiCustomizationRevision += 1
        service.aiOrchestrator = null
        service.pendingAiRestartSnapshot = null
        service.aiReplyGeneration += 1
        service.generationJob?.cancel()
        service.cancelReplyWarmup()
        service.suggestions = emptyList()
        service.generating = false
        service.aiLoadingButton = null
        service.aiReplyFilled = false
        service.aiStatus = "AI 表达配置已更新，请重新生成。"
        // Runs after the reset so the stored selection always matches the new scene list.
        if (value.openerScenes.none { scene -> scene.id == service.selectedOpenerSceneId }) {
            service.selectedOpenerSceneId = null
        }
        service.aiCustomization = value
    }
}
