// Stands in for the account service at https://accounts.example/api (a plain sign-in service, no real identity
// provider): e-mail codes, registration with a code, password login to a token, sign-out, and each account's synced
// AI customization document with a revision (a PUT on an old revision is a conflict). Accounts live in memory.
// No mail can be sent, so the last code sent to an address is read by tests through lastCode(email).
package com.zenletra.stubs.server

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

object AccountEndpoints {
    /** The last registration code sent to [email], or null when none was asked for. */
    @JvmStatic
    fun lastCode(email: String): String? = data()["code:${email.trim().lowercase()}"]?.substringBefore(' ')

    fun install() = StubServer.handle("accounts.example", "/api/") { exchange -> answer(exchange) }

    private fun answer(exchange: HttpExchange) {
        val request = members(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val email = request["email"]?.let(::jsonStringText)?.trim()?.lowercase().orEmpty()
        val data = data()
        val (status, body) = synchronized(data) {
            when (exchange.requestMethod + " " + exchange.requestURI.path) {
                "POST /api/auth/code" -> if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
                    400 to error("邮箱格式不正确")
                } else {
                    data["code:$email"] = "%06d".format(random.nextInt(1_000_000)) + " " + System.currentTimeMillis()
                    200 to "{\"sent\":true}"
                }
                "POST /api/auth/register" -> {
                    val (code, sentAt) = data["code:$email"]?.split(' ').orEmpty() + listOf("", "0")
                    val password = request["password"]?.let(::jsonStringText).orEmpty()
                    when {
                        data.containsKey("password:$email") -> 409 to error("该邮箱已注册，请直接登录")
                        code.isEmpty() || code != request["code"]?.let(::jsonStringText) ||
                            System.currentTimeMillis() - sentAt.toLong() > 600_000 -> 400 to error("验证码不正确或已过期")
                        password.length < 8 -> 400 to error("密码至少 8 位")
                        else -> {
                            data.remove("code:$email")
                            data["password:$email"] = hash(email, password)
                            data["name:$email"] = request["name"]?.let(::jsonStringText)?.trim().orEmpty().ifEmpty { email.substringBefore('@') }
                            200 to session(data, email)
                        }
                    }
                }
                "POST /api/auth/login" ->
                    if (data["password:$email"] == hash(email, request["password"]?.let(::jsonStringText).orEmpty())) 200 to session(data, email)
                    else 401 to error("邮箱或密码错误")
                else -> {
                    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                    val owner = token?.let { data["token:$it"] }
                    when {
                        owner == null -> 401 to error("请先登录")
                        exchange.requestURI.path == "/api/auth/logout" -> {
                            data.remove("token:$token")
                            200 to "{}"
                        }
                        exchange.requestURI.path != "/api/customization" -> 404 to error("没有这个接口")
                        exchange.requestMethod == "GET" -> 200 to document(data, owner)
                        exchange.requestMethod != "PUT" -> 405 to error("不支持的请求")
                        request["state"]?.startsWith("{") != true -> 400 to error("缺少同步内容")
                        request["baseRevision"]?.toLongOrNull() != (data["revision:$owner"]?.toLong() ?: 0L) ->
                            409 to document(data, owner, "云端已有更新的版本")
                        else -> {
                            data["revision:$owner"] = ((data["revision:$owner"]?.toLong() ?: 0L) + 1).toString()
                            data["document:$owner"] = request.getValue("state")
                            200 to document(data, owner)
                        }
                    }
                }
            }
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun session(data: MutableMap<String, String>, email: String): String {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        data["token:$token"] = email
        return "{\"token\":${quote(token)},\"email\":${quote(email)},\"name\":${quote(data.getValue("name:$email"))}}"
    }

    private fun document(data: Map<String, String>, owner: String, message: String? = null): String =
        "{\"revision\":${data["revision:$owner"] ?: 0},\"state\":${data["document:$owner"] ?: "null"}" +
            (message?.let { ",\"message\":${quote(it)}" } ?: "") + "}"

    private fun error(message: String) = "{\"message\":${quote(message)}}"

    private fun hash(email: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest("$email\u0000$password".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** The top-level members of a JSON object, each value kept as its JSON text. */
    private fun members(json: String): Map<String, String> {
        val result = HashMap<String, String>()
        var i = json.indexOf('{') + 1
        if (i == 0) return result
        fun skipBlank() { while (i < json.length && json[i].isWhitespace()) i++ }
        fun skipString() { i++; while (json[i] != '"') i += if (json[i] == '\\') 2 else 1; i++ }
        while (true) {
            skipBlank()
            if (i >= json.length || json[i] != '"') return result
            val nameStart = i
            skipString()
            val name = jsonStringText(json.substring(nameStart, i))
            skipBlank(); i++; skipBlank()
            val start = i
            var depth = 0
            while (i < json.length) {
                when (json[i]) {
                    '"' -> { skipString(); continue }
                    '{', '[' -> depth++
                    '}', ']' -> if (depth-- == 0) break
                    ',' -> if (depth == 0) break
                }
                i++
            }
            result[name] = json.substring(start, i).trim()
            skipBlank()
            if (i < json.length && json[i] == ',') i++ else return result
        }
    }

    /** [value] as a JSON string literal, its quotes, backslashes and control characters written as \u escapes. */
    private fun quote(value: String): String = buildString {
        append('"')
        value.forEach { c -> if (c == '"' || c == '\\' || c < ' ') append("\\u%04x".format(c.code)) else append(c) }
        append('"')
    }

    /** Accounts, codes, tokens and documents in one JDK map kept in the system properties, shared by every sandbox. */
    @Suppress("UNCHECKED_CAST")
    private fun data() = System.getProperties().computeIfAbsent(DATA_KEY) { ConcurrentHashMap<String, String>() }
        as MutableMap<String, String>

    private val random = SecureRandom()
    private const val DATA_KEY = "com.zenletra.stubs.server.accounts"
}
