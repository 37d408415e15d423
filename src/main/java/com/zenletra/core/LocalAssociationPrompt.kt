/*
 * Builds prompts that ask a language model for one to three continuation or pinyin-to-Chinese
 * candidates, and turns the model's reply back into a short candidate list. The compose functions
 * clean and shorten the user's text before putting it into a fixed instruction. candidates first
 * tries JSON through parseArray, which in strict mode accepts only the balanced container found by
 * firstCompleteJsonContainer. Outside strict mode it falls back to splitting the reply into lines.
 * Every result is normalized, filtered by length, script, privacy and prose checks, deduplicated
 * and capped at three; no state is kept between calls.
 */
package com.zenletra.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Prompts and response parser for local association candidates. */
object LocalAssociationPrompt {
  /**
   * Bounds the strict scan, so a container that closes after this many characters is rejected as
   * if unclosed.
   */
  private const val MAX_STRICT_JSON_CHARS = 2048

  fun compose(committed: String, chinese: Boolean): String {
    val language = if (chinese) "中文" else "English"
    // Redaction runs before takeLast, so a 500-character history contributes only its last 160
    // redacted characters.
    val text = PrivacyRedactor.redact(committed).takeLast(160)
    return "你是输入法的本地联想引擎。根据下面已输入的文字，给出 1 到 3 个可直接继续输入的 $language 短语。\n只输出 JSON 字符串数组；不要解释、不要输出推理过程或 <think> 标签、不要重复已输入文字，每项不超过 18 个字符。\n已输入文字：$text"
  }

  fun composePinyin(pinyin: String): String {
    // Keeps letters, apostrophe separators and colons, then caps the result at 96 characters; "ni
    // hao!" becomes "nihao".
    val text = pinyin.filter { it.isLetter() || it == '\'' || it == ':' }.take(96)
    return "你是中文拼音输入法识别引擎。将拼音“$text”转换为最可能的 1 到 3 个中文词语或短句。只输出 JSON 字符串数组，不要解释、不要输出推理过程或 <think> 标签；每项不超过 18 个汉字。"
  }

  /** Prompt with two worked examples for on-device text completion. */
  fun composeOnDevice(committed: String, chinese: Boolean): String {
    val text = PrivacyRedactor.redact(committed).takeLast(160)
    return if (chinese) {
      "你是中文输入法候选生成器。根据“输入”给出 1 到 3 个可以直接接在后面的新续写。\n只输出裸 JSON 字符串数组，例如 [\"呀\",\"很高兴认识你\"]。禁止输出 JSON 对象、output/candidates 键、解释、推理或 <think> 标签。不要重复输入内容，每项不超过 18 个汉字且不含空格。\n示例一：\n输入：你好\n候选：[\"呀\",\"很高兴认识你\",\"最近怎么样\"]\n示例二：\n输入：今天\n候选：[\"天气不错\",\"晚上有空吗\",\"一起吃饭吧\"]\n输入：$text\n候选："
    } else {
      "You generate continuation candidates for an input method. Return 1 to 3 new phrases that can follow the input directly.\nOutput only a bare JSON string array such as [\"your help\",\"seeing you soon\"]. Never output a JSON object, an output/candidates key, prose, reasoning, or <think> tags. Do not repeat the input. Keep each item under 36 characters.\nExample 1:\nInput: Thank you for\nCandidates: [\"your help\",\"letting me know\",\"your time\"]\nExample 2:\nInput: I look forward to\nCandidates: [\"hearing from you\",\"seeing you soon\",\"the next update\"]\nInput: $text\nCandidates:"
    }
  }

  /**
   * On-device pinyin-to-Chinese prompt: two worked lines, each a syllable
   * sequence followed by a JSON string array, then the cleaned input line.
   */
  fun composePinyinOnDevice(pinyin: String): String {
    val text = pinyin.filter { it.isLetter() || it == '\'' || it == ':' }.take(96)
    // The prompt ends with the cleaned input and a newline, so after the two examples the model is
    // expected to write the matching array on the next line.
    return "将每行的全部拼音音节按原顺序转换成中文。每一项都完整对应全部音节。照例直接写下一行：\n" +
        "ni'hao\n[\"你好\"]\n" +
        "xia'wu'kai'hui\n[\"下午开会\"]\n" +
        "$text\n"
  }

  /**
   * Parses a JSON array or object and otherwise falls back to one candidate
   * per line. Drops reasoning output and echoed input.
   */
  fun candidates(
    response: String,
    chinese: Boolean = false,
    committed: String = "",
    strictJson: Boolean = false,
  ): List<String> {
    // Either an opening or a closing reasoning tag counts, so a reply whose opening tag was cut
    // off is still detected.
    val thinking = response.contains("<think", ignoreCase = true) ||
      response.contains("</think>", ignoreCase = true)
    // Strict mode rejects any reasoning output and never falls back to splitting lines.
    if (strictJson && thinking) return emptyList()
    var parsed = parseArray(response, strictJson)
    if (strictJson && parsed.isEmpty()) return emptyList()
    // Outside strict mode, a reasoning reply with no parsable array yields nothing rather than its
    // reasoning lines as candidates.
    if (parsed.isEmpty() && thinking) return emptyList()
    if (parsed.isEmpty()) {
      // Strips list markers from each line, such as "1. ", "2)", "3、", a leading dash, surrounding
      // quotes or a bullet.
      parsed = response.lines()
        .map { line ->
          line.trim()
            .replace(Regex("^\\d+[.)\u3001]\\s*"), "")
            .removePrefix("-")
            .trim()
            .removeSurrounding("\"")
            .removePrefix("\u2022")
            .trim()
        }
    }
    return parsed
      .map { item ->
        var text = item.replace(Regex("\\s+"), " ").trim()
        // Drops echoed input: with committed "Thank you for", the item "Thank you for your help"
        // becomes "your help".
        if (committed.isNotBlank() && text.startsWith(committed)) {
          text = text.removePrefix(committed).trim()
        }
        text
      }
      .filter { item ->
        val maxLength = if (chinese) 18 else 36
        // Chinese items must contain at least one ideograph in 0x4E00..0x9FFF and no whitespace,
        // and have at most 18 characters; other items may have up to 36.
        item.isNotBlank() &&
          item.length <= maxLength &&
          '\n' !in item &&
          !PrivacyRedactor.isSensitive(item) &&
          !looksLikeModelProse(item) &&
          (!chinese || item.any { it.code in 0x4E00..0x9FFF } && item.none(Char::isWhitespace))
      }
      .distinct()
      .take(3)
  }

  // The model narrated an answer instead of returning phrases.
  private fun looksLikeModelProse(value: String): Boolean {
    // Matching is by prefix on trimmed lowercase text, so "Here are three" and "JSON:" are both
    // rejected.
    val text = value.trim().lowercase()
    return text.startsWith("here are") || text.startsWith("here is") ||
      text.startsWith("sure,") || text.startsWith("suggestion") ||
      text.startsWith("candidate") || text.startsWith("reasoning") ||
      text.startsWith("json") || text.startsWith("以下是") ||
      text.startsWith("候选如下") || text.startsWith("建议如下") ||
      text.startsWith("答案如下") || text.startsWith("输出如下")
  }

  private fun parseArray(response: String, strictJson: Boolean): List<String> {
    val trimmed = response.trim()
    // Outside strict mode, the whole text is tried first and then the span from the first '[' to
    // the last ']', so "Sure: [\"a\"] ok" parses through the second attempt.
    val candidates = if (strictJson) listOfNotNull(firstCompleteJsonContainer(response)) else buildList {
      add(trimmed)
      val arrayStart = trimmed.indexOf('[')
      val arrayEnd = trimmed.lastIndexOf(']')
      if (arrayStart >= 0 && arrayEnd > arrayStart) add(trimmed.substring(arrayStart, arrayEnd + 1))
    }.distinct()
    return candidates.asSequence()
      .mapNotNull { candidate ->
        runCatching {
          val element = Json.parseToJsonElement(candidate)
          when {
            // In strict mode one non-string element empties the whole array; otherwise non-string
            // items are simply skipped.
            element is JsonArray ->
              element.takeIf { !strictJson || it.all { item -> item is JsonPrimitive && item.isString } }
                ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.contentOrNull }
                ?: emptyList()
            // In strict mode an object must have exactly one key, and it must be "candidates"
            // holding only strings.
            strictJson && element is JsonObject && element.size == 1 ->
              (element["candidates"] as? JsonArray)
                ?.takeIf { it.all { item -> item is JsonPrimitive && item.isString } }
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?: emptyList()
            // Keys are checked in this order, and the first one holding an array is used.
            !strictJson && element is JsonObject ->
              listOf("candidates", "suggestions", "results")
                .firstNotNullOfOrNull { key -> element[key] as? JsonArray }
                ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.contentOrNull }
                ?: emptyList()
            else -> emptyList()
          }
        }.getOrNull()
      }
      .firstOrNull { it.isNotEmpty() }
      .orEmpty()
  }

  /**
   * Returns the first balanced JSON array or object at the start of the
   * response (after leading whitespace), scanning at most
   * [MAX_STRICT_JSON_CHARS] characters; null if there is none or the
   * brackets do not match.
   */
  private fun firstCompleteJsonContainer(response: String): String? {
    val start = response.trimStart()
    if (start.firstOrNull() != '[' && start.firstOrNull() != '{') return null
    // The stack holds the closing characters still expected, beginning with the one matching the
    // opening character.
    val stack = mutableListOf(if (start.first() == '[') ']' else '}')
    val scanLength = minOf(start.length, MAX_STRICT_JSON_CHARS)
    var escaped = false
    var insideString = false
    for (index in 1 until scanLength) {
      val value = start[index]
      // Brackets inside strings are ignored, and an escaped quote does not end the string.
      if (insideString) {
        when {
          escaped -> escaped = false
          value == '\\' -> escaped = true
          value == '"' -> insideString = false
        }
      }
      else when (value) {
        '"' -> insideString = true
        '[' -> stack += ']'
        '{' -> stack += '}'
        ']', '}' ->
          if (stack.lastOrNull() == value) {
            stack.removeAt(stack.lastIndex)
            // Returns as soon as the outermost container closes and ignores trailing text, so
            // "[\"a\"] extra" yields "[\"a\"]".
            if (stack.isEmpty()) return start.substring(0, index + 1)
          } else return null
      }
    }
    // Reached when the container is still open at the end of the scanned range.
    return null
  }
}
