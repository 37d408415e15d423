package com.zenletra.ime

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * The accessibility service behind the settings' chat context assist: on each window change of the
 * app in front it reads the visible texts with their positions and hands the chat to
 * [KeyboardContext]. Without the user's consent it reads nothing.
 */
class ChatContextService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (!KeyboardContext.isEnabled(this)) return
        val root = rootInActiveWindow ?: return
        val packageName = root.packageName?.toString().orEmpty()
        // The keyboard's own window is no chat.
        if (packageName.isEmpty() || packageName == this.packageName) return
        val pieces = ArrayList<VisibleChatPiece>()
        collect(root, pieces, Rect())
        // The topmost fixed text is the chat's title bar, naming the partner; the rest is the chat.
        val title = pieces.filter { !it.editable }.minWithOrNull(compareBy({ it.top }, { it.left }))
        KeyboardContext.update(
            KeyboardContext.VisibleChat(
                packageName,
                chatPartnerKey(packageName, title?.text.orEmpty()),
                visibleChatTranscript(pieces.filter { it !== title }, resources.displayMetrics.widthPixels),
            ),
        )
    }

    private fun collect(node: AccessibilityNodeInfo, pieces: MutableList<VisibleChatPiece>, bounds: Rect) {
        val text = node.text?.toString()
        if (node.isVisibleToUser && !text.isNullOrBlank()) {
            node.getBoundsInScreen(bounds)
            pieces += VisibleChatPiece(text, bounds.centerX(), bounds.top, bounds.left, bounds.right, node.isEditable)
        }
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { collect(it, pieces, bounds) }
        }
    }

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        // A service switched off leaves no chat behind.
        KeyboardContext.update(null)
        super.onDestroy()
    }
}
