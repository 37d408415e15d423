/*
 * Stop and cancel flags shared atomically between threads by a capture session.
 */
package com.zenletra.ime

import java.util.concurrent.atomic.AtomicBoolean

internal class EmbeddedVoiceControl {
    val stopped = AtomicBoolean(false)
    val cancelled = AtomicBoolean(false)
}
