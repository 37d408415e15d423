// Stands in for the reply backend at https://keyboard-service.example/api/replies/generate-keyboard, a language
// model behind the keyboard's AI (BackendAiTransport: replies, polish, openers; BackendAssociationTransport and
// BackendPinyinTransport: follow-on words and pinyin readings). It is a plain stand-in, not a model: it reads the
// prompt the keyboard composed and answers {"replies": [...]} computed from it by fixed rules. A reply echoes the
// last chat line in the requested style, a polish tidies the text, an opener is made of the purpose and the
// category or scene; associations and pinyin readings come from the project's lexicon source
// (pinyin-lexicon-source.json on the class path).
package com.zenletra.stubs.server

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.atomic.AtomicInteger

object ReplyEndpoints {
    /** How many generate requests reached the stand-in in this JVM. */
    @JvmStatic
    fun requestCount(): Int = counter().get()

    fun register() = StubServer.handle("keyboard-service.example", "/api/replies/generate-keyboard", ::generate)

    private fun generate(exchange: HttpExchange) {
        counter().incrementAndGet()
        val request = strings(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val message = request["message"].orEmpty()
        val style = request["style"].orEmpty()
        val replies = when {
            exchange.requestMethod != "POST" || message.isBlank() -> null
            style == "association" -> listOf(array(associations(message.substringAfterLast("已输入文字："))))
            style == "pinyin" -> listOf(array(readings(message.substringAfter('“').substringBefore('”'))))
            request["task"] == "polish" -> listOf(polish(message.substringAfterLast("待优化原话：")))
            request["task"] == "opener" -> openers(message.substringAfter("分类：").substringBefore('。'), message.substringAfterLast("待处理内容："), style)
            else -> replies(message.substringAfterLast("待处理内容："), style)
        }
        val body = replies?.let { "{\"replies\":[" + it.joinToString(",", transform = ::quote) + "]}" } ?: "{\"message\":\"bad request\"}"
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (replies == null) 400 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Tails by style, first the style's own; the others give the alternative replies. */
    private val tails = linkedMapOf(
        "mature_steady" to "我来安排，放心。",
        "high_emotion" to "谢谢你想着我，真好。",
        "heart_attack" to "一想到是你，就很期待。",
        "casual_humor" to "我已经准备好了，随时出发。",
        "warm_gentleman" to "你定时间，我都方便。",
        "push_pull" to "那要看你今天乖不乖咯。",
        "dating_expert" to "我正好知道一个不错的地方。",
        "gentle_older" to "不着急，你慢慢来。",
        "roguish_flirt" to "你开口了，我哪有不答应的。",
        "sincere" to "我认真想过了，没问题。",
    )

    private fun tailsFor(style: String): List<String> =
        listOfNotNull(tails[style]) + tails.filterKeys { it != style }.values.take(2)

    /** Answers the other side's last line: a question gets a yes, anything else an acknowledgement. */
    private fun replies(content: String, style: String): List<String> {
        val lines = content.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val line = (lines.lastOrNull { it.startsWith("[左侧]") } ?: lines.lastOrNull().orEmpty()).removePrefix("[左侧]").trim()
        val stem = line.trimEnd('？', '?', '。', '！', '!', '~', '～', ' ')
        val question = line.endsWith('？') || line.endsWith('?') || stem.endsWith('吗') || stem.endsWith('呢')
        val opening = if (question) "好呀，" + stem.removeSuffix("吗").removeSuffix("呢") else "收到「$stem」"
        return tailsFor(style).map { "$opening，$it" }
    }

    /** Tidies a draft: one space between words, no doubled punctuation, a capital and a closing stop. */
    private fun polish(draft: String): String {
        var text = draft.trim().replace(Regex("\\s+"), " ").replace(Regex("([，。！？!?,.])\\1+"), "$1")
        if (text.firstOrNull()?.isLowerCase() == true) text = text.replaceFirstChar { it.uppercaseChar() }
        val han = text.any { it in '\u4E00'..'\u9FFF' }
        if (text.isNotEmpty() && text.last() !in "，。！？!?,.~～") text += if (han) "。" else "."
        return text
    }

    /** An opener for the purpose within the category or scene; the style picks which question closes it first. */
    private fun openers(topic: String, purpose: String, style: String): List<String> {
        val closings = listOf("你觉得呢？", "最近怎么样？", "有空聊聊吗？")
        val first = tails.keys.indexOf(style).coerceAtLeast(0) % closings.size
        return closings.indices.map { "嗨～想和你$purpose，就从「$topic」聊起吧，${closings[(first + it) % closings.size]}" }
    }

    /** Follow-on words for the text's last Han characters, longest known context first. */
    private fun associations(committed: String): List<String> {
        val han = committed.trim().takeLastWhile { it in '\u4E00'..'\u9FFF' }
        return (minOf(han.length, 4) downTo 1).asSequence()
            .flatMap { length -> (lexicon().contextModel[han.takeLast(length)] ?: lexicon().next[han.takeLast(length)]).orEmpty() }
            .distinct().take(3).toList()
    }

    /** Han readings of a pinyin string: the phrase the syllables make, else one character per syllable. */
    private fun readings(pinyin: String): List<String> {
        val lexicon = lexicon()
        val syllables = pinyin.lowercase().split('\'').filter { it.isNotEmpty() }.flatMap { part ->
            val found = ArrayList<String>()
            var rest = part
            while (rest.isNotEmpty()) {
                val syllable = (minOf(6, rest.length) downTo 1).map { rest.take(it) }.firstOrNull { it in lexicon.syllables } ?: return emptyList()
                found += syllable
                rest = rest.drop(syllable.length)
            }
            found
        }
        if (syllables.isEmpty()) return emptyList()
        val phrases = lexicon.phrases[syllables.joinToString("'")].orEmpty()
        return (phrases + syllables.joinToString("") { lexicon.syllables.getValue(it) }).distinct().take(3)
    }

    private class Lexicon(
        val phrases: Map<String, List<String>>,
        val syllables: Map<String, String>,
        val next: Map<String, List<String>>,
        val contextModel: Map<String, List<String>>,
    )

    private var loaded: Lexicon? = null

    @Synchronized
    private fun lexicon(): Lexicon = loaded ?: run {
        val json = checkNotNull(ReplyEndpoints::class.java.getResourceAsStream("/pinyin-lexicon-source.json")).use {
            it.readBytes().toString(Charsets.UTF_8)
        }
        fun section(name: String): String {
            val open = json.indexOf('{', json.indexOf("\"$name\""))
            return json.substring(open + 1, json.indexOf('}', open))
        }
        fun lists(name: String) = Regex("(\"(?:[^\"\\\\]|\\\\.)*\")\\s*:\\s*\\[([^\\]]*)]").findAll(section(name)).associate { match ->
            jsonStringText(match.groupValues[1]) to Regex("\"(?:[^\"\\\\]|\\\\.)*\"").findAll(match.groupValues[2]).map { jsonStringText(it.value) }.toList()
        }
        Lexicon(
            lists("bundledPhrases"),
            strings("{" + section("syllables") + "}"),
            lists("next"),
            lists("contextModel"),
        ).also { loaded = it }
    }

    /** The string members of a flat JSON object. */
    private fun strings(json: String): Map<String, String> =
        Regex("(\"(?:[^\"\\\\]|\\\\.)*\")\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")").findAll(json)
            .associate { jsonStringText(it.groupValues[1]) to jsonStringText(it.groupValues[2]) }

    private fun quote(value: String): String = buildString {
        append('"')
        value.forEach { c ->
            when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c == '\n' -> append("\\n")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }

    private fun array(values: List<String>): String = "[" + values.joinToString(",", transform = ::quote) + "]"

    /** Requests are counted in the JVM, not per copy of this object (each test sandbox loads its own). */
    private fun counter(): AtomicInteger =
        System.getProperties().computeIfAbsent("com.zenletra.stubs.server.replyRequests") { AtomicInteger() } as AtomicInteger
}
