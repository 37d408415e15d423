/*
 * The store is looked up from the service's context on each call.
 */
package com.zenletra.ime

// 检查离线语音基础模型是否已安装，检查出错时视为未安装。
internal fun AixKeyboardService.isVoiceModelInstalled(): Boolean {
    return runCatching { VoiceBaseModelStore.forContext(this).isInstalled() }.getOrDefault(false)
}
