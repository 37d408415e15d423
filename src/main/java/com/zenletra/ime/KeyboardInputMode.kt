/*
 * Maps an editor's inputType and imeOptions bits to keyboard behavior: keyboardInputMode
 * classifies the field, and keyboardInputPolicy pairs that mode with the Chinese preference. Raw
 * dispatch strings prefixed "t9:", "numeric:" or "symbol:" are checked against fixed character
 * sets and yield null when they don't match. The symbol categories are built once, and their
 * flattened keys form the whitelist for symbolKeyboardPayload.
 */
package com.zenletra.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo

internal enum class KeyboardInputMode {
    TEXT,
    EMAIL,
    URI,
    PHONE,
    NUMBER,
    DECIMAL,
    PASSWORD,
}

internal fun keyboardInputPolicy(
    inputMode: KeyboardInputMode,
    preferredChineseMode: Boolean,
): KeyboardInputPolicy = KeyboardInputPolicy(
    inputMode = inputMode,
    preferredChineseMode = preferredChineseMode,
)

/**
 * An inputType of TYPE_NULL has class 0, so keyboardInputMode classifies it as TEXT; the second
 * check is what keeps voice off for it.
 */
internal fun voiceInputAllowed(inputMode: KeyboardInputMode, inputType: Int): Boolean =
    inputMode in setOf(KeyboardInputMode.TEXT, KeyboardInputMode.URI, KeyboardInputMode.EMAIL) &&
        inputType != InputType.TYPE_NULL

/**
 * Unprefixed values pass through unchanged. A prefixed value must carry exactly one digit from 2
 * to 9: "t9:5" gives "5", "t9:1" and "t9:55" give null.
 */
internal fun normalizeKeyboardKey(rawValue: String, policy: KeyboardInputPolicy): String? {
    if (!rawValue.startsWith(T9_KEY_PREFIX)) return rawValue
    val digit = rawValue.removePrefix(T9_KEY_PREFIX)
    if (digit.length != 1 || digit[0] !in '2'..'9') return null
    // During Chinese composition the prefixed T9 key is kept so the composer can handle it.
    return digit.takeIf { !policy.usesChineseComposition } ?: rawValue
}

/**
 * Branch order matters: a number password becomes PASSWORD before the decimal flag is tested, and
 * the decimal flag beats plain NUMBER. Date/time fields reuse NUMBER, and any unmatched class or
 * variation falls to TEXT.
 */
internal fun keyboardInputMode(inputType: Int): KeyboardInputMode {
    val inputClass = inputType and InputType.TYPE_MASK_CLASS
    val variation = inputType and InputType.TYPE_MASK_VARIATION
    return when {
        inputClass == InputType.TYPE_CLASS_PHONE -> KeyboardInputMode.PHONE
        inputClass == InputType.TYPE_CLASS_NUMBER &&
            variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD -> KeyboardInputMode.PASSWORD
        inputClass == InputType.TYPE_CLASS_NUMBER &&
            inputType and InputType.TYPE_NUMBER_FLAG_DECIMAL != 0 -> KeyboardInputMode.DECIMAL
        inputClass == InputType.TYPE_CLASS_NUMBER -> KeyboardInputMode.NUMBER
        inputClass == InputType.TYPE_CLASS_DATETIME -> KeyboardInputMode.NUMBER
        inputClass == InputType.TYPE_CLASS_TEXT &&
            variation in setOf(
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
        ) -> KeyboardInputMode.EMAIL
        inputClass == InputType.TYPE_CLASS_TEXT &&
            variation == InputType.TYPE_TEXT_VARIATION_URI -> KeyboardInputMode.URI

        inputClass == InputType.TYPE_CLASS_TEXT &&
            variation in setOf(
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
        ) -> KeyboardInputMode.PASSWORD
        else -> KeyboardInputMode.TEXT
    }
}

/**
 * Only the IME_MASK_ACTION bits count, so flag bits don't change the label. Any action without a
 * Chinese label, such as IME_ACTION_NONE, shows the return arrow.
 */
internal fun editorActionLabel(imeOptions: Int): String =
    when (imeOptions and EditorInfo.IME_MASK_ACTION) {
        EditorInfo.IME_ACTION_SEARCH -> "搜索"
        EditorInfo.IME_ACTION_SEND -> "发送"
        EditorInfo.IME_ACTION_NEXT -> "下一步"
        EditorInfo.IME_ACTION_DONE -> "完成"
        EditorInfo.IME_ACTION_GO -> "前往"
        else -> "↵"
    }

/**
 * Exactly one listed character may follow the prefix: "numeric:7" gives "7", while "numeric:12" or
 * "numeric:" give null.
 */
internal fun numericKeyboardPayload(rawValue: String): String? {
    if (!rawValue.startsWith("numeric:")) return null
    val payload = rawValue.removePrefix("numeric:")
    return payload.takeIf {
        it.length == 1 && it[0] in "0123456789-/:;_()$&@\"'#+=!?.,%*…"
    }
}

internal fun symbolKeyboardPayload(rawValue: String): String? {
    if (!rawValue.startsWith("symbol:")) return null
    val payload = rawValue.removePrefix("symbol:")
    return payload.takeIf { it in literalKeyboardSymbols }
}

internal fun editorSupportsNewline(inputType: Int): Boolean =
    inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT &&
        inputType and (InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE) != 0

/**
 * Splits each row into one key per Char, so a ten-character row becomes ten keys. Multi-character
 * keys must be added afterwards, as the chinese category does.
 */
private fun symbolCategory(
    id: String,
    label: String,
    vararg rows: String,
): KeyboardSymbolCategory =
    KeyboardSymbolCategory(id = id, label = label, rows = rows.map { row -> row.map(Char::toString) })

private const val T9_KEY_PREFIX = "t9:"

internal val languageInputModes = setOf(
    KeyboardInputMode.TEXT,
    KeyboardInputMode.EMAIL,
    KeyboardInputMode.URI,
)

/**
 * PASSWORD keeps letter keys but is not a language mode, so the policy gives it neither the
 * language toggle nor the space key.
 */
internal val alphabeticInputModes = languageInputModes + KeyboardInputMode.PASSWORD

/**
 * The chinese category is built first so the list can replace its last row with one holding the
 * two-character keys "……" and "——".
 */
internal val keyboardSymbolCategories: List<KeyboardSymbolCategory> = run {
    val chinese = symbolCategory(
        id = "chinese",
        label = "中文",
        "，、。；：？！…—·",
        "“”‘’「」『』《》",
        "【】〈〉〔〕（）",
    )
    listOf(
        symbolCategory("common", "常用", "-/|\\【】“”「」", "~—:;《》¥#@·", "，、。？！…"),
        chinese.copy(rows = chinese.rows.dropLast(1) + listOf(listOf("【", "】", "（", "）", "……", "——"))),
        symbolCategory("english", "英文", "-/|\\\"'~_:;", "!@#&*.,?=+", "`´¡¿¨″"),
        symbolCategory("brackets", "括号", "()[]{}<>〈〉", "【】《》「」『』〔〕", "〖〗〘〙〚〛"),
        symbolCategory("currency", "货币", "$¥£€¢฿¤♀♂¦", "{}[]<>`´¶§", "¡¿¨″‖→"),
        symbolCategory("math", "数学", "+−×÷=≠≈≤≥∞", "%‰√∑∏∫∆∂∝°", "±∓∈∉∪∩"),
        symbolCategory("ordinal", "序号", "①②③④⑤⑥⑦⑧⑨⑩", "ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩ", "●○■□◆◇"),
        symbolCategory("phonetic", "注音", "āáǎàēéěèīí", "ǐìōóǒòūúǔù", "ǖǘǚǜüê"),
    )
}

/**
 * Declared after keyboardSymbolCategories, so file-order initialization hands it the finished
 * list.
 */
private val literalKeyboardSymbols =
    keyboardSymbolCategories.flatMap { category -> category.rows.flatten() }.toSet()
