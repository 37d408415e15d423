/*
 * Defines a suspending completion call whose richer overloads, by default, drop their extra
 * arguments and delegate down to the single-prompt form.
 */
package com.zenletra.core

interface AiTransport {
    suspend fun complete(prompt: String): String

    suspend fun complete(prompt: String, style: ReplyStyle): String = complete(prompt)

    suspend fun complete(
        prompt: String,
        style: ReplyStyle,
        task: AiTask,
        openerCategory: OpenerCategory,
    ): String = complete(prompt, style)
}
