/*
 * Pure helper functions that decide, for the keyboard's AI reply, polish and opener features,
 * which text becomes the source, how it is cut to fixed budgets, and whether a result that arrives
 * later may still be applied. Reply sources go through currentReplySource, which tries an explicit
 * paste, then image context, then live chat, then the clipboard, and normalizes the text with
 * normalizeAiOriginal. Visible chat text is built by visibleChatTranscript and
 * normalizeVisibleChat, then fitted into the prompt by replyGenerationContext through tailWithin.
 * The staleness checks compare version counters, editor generations, offsets and text snapshots
 * taken at request time with current values, so callers must capture those before sending a
 * request.
 */
package com.zenletra.ime

import android.view.inputmethod.InputConnection
import com.zenletra.core.AiTask
import com.zenletra.core.OpenerCategory
import com.zenletra.core.PrivacyRedactor

/**
 * Cap on reply source length; normalizeAiOriginal cuts longer text down to this many characters.
 */
internal const val AI_ORIGINAL_MAX_CHARS = 800
/**
 * Polish input and output longer than this after trimming are refused rather than truncated.
 */
internal const val AI_POLISH_MAX_CHARS = 500

/**
 * App and tab titles rather than a person's name; chatPartnerKey returns an empty key for them.
 */
private val genericChatTitles = setOf(
    "微信", "WeChat", "QQ", "消息", "聊天", "通讯录", "发现", "我", "陌陌", "Soul", "SOUL"
)

/**
 * Button and label text of a chat screen; visibleChatTranscript drops pieces equal to any of these
 * so they are not taken as messages.
 */
private val chatChrome = setOf(
    "发送", "按住说话", "表情", "更多", "更多功能", "语音", "相册", "拍摄", "位置", "红包", "转账",
    "收藏", "文件", "名片", "切换到键盘", "取消", "头像"
)

/**
 * Matches a piece that is only a time, such as "12:30" or a time with a day or half-day prefix.
 */
private val clockLine = Regex("^(?:上午|下午|昨天|今天|星期[一二三四五六日天])?\\s*\\d{1,2}:\\d{2}$")

/**
 * Only REPLY reads the clipboard automatically, POLISH reads the editor, and OPENER takes no
 * source text.
 */
internal fun aiSourceBehavior(task: AiTask): AiSourceBehavior = when (task) {
    AiTask.REPLY -> AiSourceBehavior.AUTO_CLIPBOARD
    AiTask.POLISH -> AiSourceBehavior.EDITOR
    AiTask.OPENER -> AiSourceBehavior.NONE
}

internal fun absoluteExtractedSelection(startOffset: Int, selectionStart: Int, selectionEnd: Int): AbsoluteSelection {
    // Any negative input gives (-1, -1); otherwise the offset is added, so offset 100 with
    // selection 3..7 gives 103..107.
    if (startOffset < 0 || selectionStart < 0 || selectionEnd < 0) return AbsoluteSelection(-1, -1)
    return AbsoluteSelection(startOffset + selectionStart, startOffset + selectionEnd)
}

internal fun normalizePolishOriginal(value: String): String? {
    val normalized = value.trim()
    // A blank or over-500-character result becomes null, so callers skip polishing instead of
    // sending a cut piece.
    return normalized.takeIf { it.isNotEmpty() && it.length <= AI_POLISH_MAX_CHARS }
}

internal fun decidePolishApply(
    kind: PolishSourceKind,
    sourceSnapshot: String,
    currentText: String,
    sourceStart: Int,
    sourceEnd: Int,
    currentStart: Int,
    currentEnd: Int,
    replacement: String
): PolishApplyAction {
    // The replacement is checked first, then the range; a clipboard source only needs its range
    // unchanged.
    if (replacement.trim().isEmpty() || replacement.trim().length > AI_POLISH_MAX_CHARS) return PolishApplyAction.REJECT
    if (sourceStart != currentStart || sourceEnd != currentEnd) return PolishApplyAction.REJECT
    // Editor sources must also have a snapshot as long as the range, so range 10..15 with a
    // 4-character snapshot is rejected, and the text must be unchanged.
    if (kind != PolishSourceKind.CLIPBOARD && sourceEnd - sourceStart != sourceSnapshot.length) return PolishApplyAction.REJECT
    if (kind != PolishSourceKind.CLIPBOARD && sourceSnapshot != currentText) return PolishApplyAction.REJECT
    return when (kind) {
        PolishSourceKind.EDITOR_SELECTION -> PolishApplyAction.REPLACE_SELECTION
        PolishSourceKind.EDITOR_PREFIX -> PolishApplyAction.REPLACE_PREFIX
        PolishSourceKind.CLIPBOARD -> PolishApplyAction.INSERT_CLIPBOARD
    }
}

internal fun normalizeAiOriginal(value: String): String {
    // The second trim removes whitespace left when the 800-character cut lands inside a space run.
    return value.trim().take(AI_ORIGINAL_MAX_CHARS).trimEnd()
}

/**
 * A null previous package never matches, even when the current package is also null.
 */
internal fun sameAiEditorSession(
    previousPackageName: String?,
    previousFieldId: Int?,
    packageName: String?,
    fieldId: Int
): Boolean = previousPackageName != null && previousPackageName == packageName &&
    previousFieldId != null && previousFieldId == fieldId

/**
 * Null means no editor action is sent while there is no reply.
 */
internal fun aiSendEditorAction(hasReply: Boolean, action: Int): Int? =
    if (hasReply) action else null

/**
 * A new request, an editor change or a different original in the meantime makes the response
 * stale.
 */
internal fun aiReplyResponseIsCurrent(
    requestVersion: Long,
    currentVersion: Long,
    requestEditorGeneration: Long,
    currentEditorGeneration: Long,
    requestOriginal: String,
    currentOriginal: String
): Boolean = requestVersion == currentVersion &&
    requestEditorGeneration == currentEditorGeneration &&
    requestOriginal == currentOriginal

/**
 * A blank snapshot never counts as matching, even if the current text is also blank.
 */
internal fun polishSourceStillMatches(
    currentEditorGeneration: Long,
    sourceEditorGeneration: Long,
    sourceSnapshot: String,
    currentText: String,
    currentStart: Int,
    sourceStart: Int,
    currentEnd: Int,
    sourceEnd: Int
): Boolean = currentEditorGeneration == sourceEditorGeneration &&
    sourceSnapshot.isNotBlank() &&
    sourceSnapshot == currentText &&
    currentStart == sourceStart &&
    currentEnd == sourceEnd

// 已清掉的剪贴板内容不再采用；同一内容只在原文为空时重新采用。
internal fun shouldRefreshReplyClipboard(previous: String?, current: String, original: String, clearedClipboard: String? = null): Boolean =
    current != clearedClipboard && (current != previous || (current.isNotBlank() && original.isBlank()))

/**
 * Each list has nine entries in the same order as the emoji lists in openerPurposeEmoji, which
 * pairs them by index.
 */
internal fun openerPurposes(category: OpenerCategory): List<String> = when (category) {
    OpenerCategory.DAILY -> listOf("初次认识", "轻松问候", "分享日常", "聊聊近况", "找个话题", "晚安问候", "早安问候", "关心一下", "自然破冰")
    OpenerCategory.INTERESTS -> listOf("聊聊音乐", "电影推荐", "分享美食", "旅行见闻", "运动健身", "聊聊宠物", "推荐好书", "周末爱好", "发现共同点")
    OpenerCategory.DATE -> listOf("约杯咖啡", "一起吃饭", "周末散步", "看场电影", "逛逛展览", "一起运动", "周末出游", "试探时间", "再次邀约")
    OpenerCategory.COMPLIMENT -> listOf("夸赞品味", "欣赏才华", "肯定努力", "夸赞穿搭", "欣赏性格", "赞美作品", "认可进步", "表达欣赏", "感谢照顾")
    OpenerCategory.RECONNECT -> listOf("好久不见", "问问近况", "共同回忆", "节日问候", "分享趣事", "表达想念", "化解尴尬", "重新认识", "约个时间")
}

internal fun openerPurposeEmoji(category: OpenerCategory, purpose: String): String {
    val defaultEmoji = "👋"
    val emojis = when (category) {
        OpenerCategory.DAILY -> listOf("👋", "😊", "📷", "💬", "💡", "🌙", "☀️", "🍵", "🧊")
        OpenerCategory.INTERESTS -> listOf("🎵", "🎬", "🍜", "✈️", "🏃", "🐾", "📚", "🎨", "🤝")
        OpenerCategory.DATE -> listOf("☕", "🍽️", "🌳", "🎟️", "🖼️", "🏸", "🚗", "🗓️", "💌")
        OpenerCategory.COMPLIMENT -> listOf("✨", "🌟", "💪", "👕", "🌻", "🎨", "📈", "💐", "🫶")
        OpenerCategory.RECONNECT -> listOf("👋", "💬", "📸", "🎉", "😄", "💭", "🌿", "🤝", "🗓️")
    }
    // An unknown purpose gives index -1, getOrNull returns null, and the wave emoji is used.
    return emojis.getOrNull(openerPurposes(category).indexOf(purpose)) ?: defaultEmoji
}

// 聊天对象键：包名|标题；通用标题或过长标题视为无法识别。
internal fun chatPartnerKey(packageName: String, title: String): String {
    val pkg = packageName.trim()
    val chat = title.trim()
    // Titles over 24 characters are also rejected; for example ("pkg", "张三") gives "pkg|张三", while
    // "微信" gives "".
    if (pkg.isBlank() || chat.isBlank() || chat.length > 24 || chat in genericChatTitles) return ""
    return "$pkg|$chat"
}

// 判断可见对话是否换成了另一段，而不是同一段聊天的滚动。
internal fun conversationChanged(previous: String, next: String): Boolean {
    val newLines = conversationLines(next)
    // Fewer than two lines and under 16 characters is too little to judge, so it counts as no
    // change.
    if (newLines.size < 2 && next.length < 16) return false
    val oldSnippets = conversationLines(previous).filter { it.length >= 4 }
    // Only old lines of at least 4 characters act as anchors; with none, no change is reported.
    if (oldSnippets.isEmpty()) return false
    // Scrolling keeps some lines, so one overlap is enough to mean the same chat: a new line
    // contains an old line's first 12 characters, or the reverse.
    return oldSnippets.none { old ->
        val tip = old.take(12)
        newLines.any { it.contains(tip) || old.contains(it.take(12)) }
    }
}

/**
 * Side tags added by visibleChatTranscript are removed so tagged and untagged text compare
 * equally.
 */
private fun conversationLines(text: String): List<String> =
    text.lineSequence()
        .map { it.trim().removePrefix("[左侧]").removePrefix("[右侧]").trim() }
        .filter { it.isNotEmpty() }
        .toList()

// 聊天对象键变化即算换了聊天；键不可用时再比较可见对话内容。
internal fun replyChatChanged(previousKey: String, key: String, previousLive: String, live: String): Boolean =
    (previousKey.isNotBlank() && key != previousKey) ||
        ((key.isBlank() || previousKey.isBlank()) &&
            live.isNotBlank() && live != previousLive && conversationChanged(previousLive, live))

internal fun currentReplySource(
    explicitPaste: String,
    imageContext: String,
    importedImage: Boolean,
    liveChat: String,
    validatedAutoClipboard: String,
    passwordField: Boolean,
    privateDraftEditing: Boolean
): ReplySource? {
    // Password fields and private draft editing never yield a source.
    if (passwordField || privateDraftEditing) return null
    val (rawSource, kind) = when {
        explicitPaste.isNotBlank() -> explicitPaste to ReplySourceKind.EXPLICIT_PASTE
        imageContext.isNotBlank() -> imageContext to if (importedImage) ReplySourceKind.IMPORTED_IMAGE else ReplySourceKind.AUTO_TRANSCRIPT
        liveChat.isNotBlank() -> liveChat to ReplySourceKind.LIVE_CHAT
        else -> validatedAutoClipboard to ReplySourceKind.AUTO_CLIPBOARD
    }
    // Sensitivity is checked only on the chosen text; a sensitive source gives null instead of
    // falling back to the next candidate.
    if (rawSource.isBlank() || PrivacyRedactor.isSensitive(rawSource)) return null
    // Auto clipboard sources keep an empty second field; every other kind keeps the raw text.
    return ReplySource(
        normalizeAiOriginal(rawSource),
        if (kind == ReplySourceKind.AUTO_CLIPBOARD) "" else rawSource,
        kind
    )
}

internal fun replyWarmupDecision(
    panelOpen: Boolean,
    enabled: Boolean,
    passwordField: Boolean,
    taskIsReply: Boolean,
    grounded: String,
    existing: ReplyWarmupKey?,
    candidate: ReplyWarmupKey
): ReplyWarmupDecision = when {
    // Any missing condition, including a blank style id, skips warmup; an equal key already
    // warming is kept, so no duplicate request starts.
    !panelOpen || !enabled || passwordField || !taskIsReply ||
        grounded.isBlank() || candidate.styleId.isBlank() -> ReplyWarmupDecision.SKIP
    existing == candidate -> ReplyWarmupDecision.KEEP
    else -> ReplyWarmupDecision.START
}

/**
 * A null request never joins, and a consumed warmup cannot be joined again.
 */
internal fun canJoinReplyWarmup(
    existing: ReplyWarmupKey?,
    consumed: Boolean,
    requested: ReplyWarmupKey?
): Boolean = requested != null && existing == requested && !consumed

// 在预算内取文本尾部；截断多行文本时丢掉开头不完整的一行。
internal fun tailWithin(text: String, budget: Int): String {
    if (budget <= 0) return ""
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return ""
    if (trimmed.length <= budget) return trimmed
    if ('\n' !in trimmed) return trimmed.takeLast(budget)
    // Example: "ab\ncdef\ngh" with budget 6 gives window "def\ngh"; the part up to the first break
    // is cut off, leaving "gh". With no break in the window, the whole window is kept.
    val window = trimmed.takeLast(budget)
    val firstBreak = window.indexOf('\n')
    return (if (firstBreak >= 0) window.substring(firstBreak + 1).trim() else window.trim())
        .ifBlank { window.takeLast(budget).trim() }
}

/**
 * Runs of tabs, spaces and no-break spaces become one space, and empty lines are dropped before
 * fitting.
 */
internal fun normalizeVisibleChat(text: String, limit: Int = 600): String {
    val lines = text.lineSequence()
        .map { it.replace(Regex("[\\t \\u00A0]+"), " ").trim() }
        .filter { it.isNotEmpty() }
        .toList()
    if (lines.isEmpty()) return ""
    val kept = ArrayDeque<String>()
    var used = 0
    // Whole lines are kept from the end while their lengths plus one newline each fit; with limit
    // 10, lines "hello" and "world!" keep only "world!", because 6 + 6 exceeds 10.
    for (line in lines.asReversed()) {
        val needed = line.length + if (kept.isEmpty()) 0 else 1
        if (used + needed > limit) {
            // Only a single last line longer than the limit is cut, keeping its final characters.
            if (kept.isEmpty()) kept.addFirst(line.takeLast(limit))
            break
        }
        kept.addFirst(line)
        used += needed
    }
    return kept.joinToString("\n")
}

// 只取不属于编辑框的可见文字，按在屏幕左右的位置标注。
internal fun visibleChatTranscript(pieces: List<VisibleChatPiece>, screenWidth: Int): String {
    // A zero or negative width gives an empty transcript.
    if (screenWidth <= 0) return ""
    val center = screenWidth / 2
    // Width 1080 gives center 540 and margin 90, so a piece spanning 400..700 covers the whole
    // band from 450 to 630 and is dropped.
    val margin = screenWidth / 12
    return normalizeVisibleChat(
        pieces.asSequence()
            .filter { !it.editable && it.right > it.left && it.text.isNotBlank() }
            .sortedWith(compareBy({ it.top }, { it.left }))
            .mapNotNull { item ->
                val text = item.text.replace(Regex("[\\t \\u00A0]+"), " ").trim()
                // Pieces are ordered top then left, sided by their centerX, and duplicates are
                // removed after tagging.
                when {
                    text.isEmpty() || text in chatChrome || clockLine.matches(text) -> null
                    // 跨过屏幕中线的文字不当作消息气泡。
                    item.left < center - margin && item.right > center + margin -> null
                    else -> "[${if (item.centerX < center) "左侧" else "右侧"}] $text"
                }
            }.distinct().joinToString("\n")
    )
}

// 截图或带左右标注的对话时说明左右身份；其后追加自定义要求。
internal fun replyStyleInstruction(screenshot: Boolean, screenContext: String, custom: String?): String? {
    // Side rules apply to screenshots and to context carrying side tags; the custom text is
    // appended in both context cases, and with no context the custom text alone, possibly null, is
    // returned.
    val aligned = screenContext.contains("[左侧]") || screenContext.contains("[右侧]")
    return when {
        screenshot || aligned -> "根据当前聊天回复对方最后一条消息。左侧是对方，右侧是用户自己；不要回复右侧，也不要沿用其他聊天对象。忽略状态栏等界面文字，不编造看不清的信息。${custom.orEmpty()}"
        screenContext.isNotBlank() -> "只根据当前聊天对象的可见对话回复对方最后一句，不要沿用其他聊天对象。${custom.orEmpty()}"
        else -> custom
    }
}

/**
 * 拼接用户近期输入（最多 240 字）与对话背景的尾部，合计不超过 600 字。
 */
internal fun replyGenerationContext(recentInput: String, screenContext: String): String {
    // The supplement prefix is 18 characters, so a 240-character input gives 258; the background
    // then gets 600 - 258 - 5 - 1 = 336, the 1 covering the joining newline, for a total of 600.
    val commandTail = recentInput.takeLast(240).takeIf { it.isNotBlank() }
    val supplement = commandTail?.let { "用户近期输入（仅作语气和意图参考）：$it" }.orEmpty()
    val visible = tailWithin(
        screenContext,
        600 - supplement.length - "对话背景：".length - if (supplement.isEmpty()) 0 else 1
    ).takeIf { it.isNotBlank() }?.let { "对话背景：$it" }.orEmpty()
    return listOf(supplement, visible).filter(String::isNotEmpty).joinToString("\n")
}

/** 读取宿主编辑器光标前后文本、选中文本和选区的快照。 */
internal fun aiHostEditorSnapshot(
    connection: InputConnection,
    selectionStart: Int,
    selectionEnd: Int
): AiHostEditorSnapshot = AiHostEditorSnapshot(
    connection.getTextBeforeCursor(240, 0)?.toString(),
    connection.getTextAfterCursor(240, 0)?.toString(),
    connection.getSelectedText(0)?.toString(),
    selectionStart,
    selectionEnd
)

/**
 * The editor is re-read through the same connection and compared with the stored snapshot, so a
 * different connection or a change in text, selection or bounds makes it stale.
 */
internal fun aiHostEditorIsCurrent(
    requestedConnection: InputConnection,
    currentConnection: InputConnection?,
    privateDraftEditing: Boolean,
    snapshot: AiHostEditorSnapshot,
    selectionStart: Int,
    selectionEnd: Int
): Boolean = !privateDraftEditing &&
    requestedConnection === currentConnection &&
    snapshot == aiHostEditorSnapshot(requestedConnection, selectionStart, selectionEnd)

// 密码框不读取润色原文。
internal fun canReadPolishInput(passwordField: Boolean): Boolean = !passwordField

/**
 * AI state is kept only when the same editor restarts, and never in a password field.
 */
internal fun shouldPreserveAiSession(
    restarting: Boolean,
    sameEditor: Boolean,
    passwordField: Boolean
): Boolean = restarting && sameEditor && !passwordField
