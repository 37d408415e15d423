/*
 * Renders one slot of the candidate row, picked by index from rowSlots, as a rounded clickable
 * chip. A rephrase slot calls onRephrase, and a word slot calls onSuggestion with the word and how
 * much input it consumes. Both kinds of click are dropped while candidates are pending. The chip
 * bodies are drawn by RephraseLabelContent and CandidateWordContent.
 */
package com.zenletra.ime

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** One item of the candidate row: either the rephrase chip or a candidate word chip. */
internal class CandidateRowItem(
    val rowSlots: List<CandidateRowSlot>,
    val rephraseBusy: Boolean,
    val candidatesPending: Boolean,
    val onRephrase: () -> Unit,
    val groups: List<PinyinCandidateGroup>,
    val composing: String,
    val isT9Composition: Boolean,
    val selectedGroupLabel: String,
    val onSuggestion: (String, Int) -> Unit,
    val t9Mode: Boolean,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // index must lie in 0 until rowSlots.size, otherwise the lookup throws
        // IndexOutOfBoundsException.
        when (val slot = rowSlots[index]) {
            CandidateRowSlot.Rephrase -> {
                // While rephraseBusy is true the chip shows the busy label in place of the action
                // label.
                val tone = if (rephraseBusy) "优化中" else "换个说辞"
                Surface(
                    onClick = remember(rephraseBusy, candidatesPending, onRephrase) {
                        {
                            // A click does nothing while a rephrase is already running or
                            // candidates are pending, so the chip cannot fire onRephrase again
                            // until both flags clear.
                            if (!rephraseBusy && !candidatesPending) {
                                onRephrase()
                            }
                        }
                    },
                    modifier = Modifier
                        .testTag("candidate_rephrase")
                        .semantics(mergeDescendants = false) {
                            // This spoken description stays fixed and does not follow the busy
                            // label.
                            contentDescription = "换个说辞，优化当前输入，不会发送"
                            role = Role.Button
                        },
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    RephraseLabelContent(t9Mode, tone).invoke()
                }
            }
            is CandidateRowSlot.Word -> {
                val text = slot.text
                // The consumed input count is worked out against composing.length and the selected
                // group, and it is passed to onSuggestion along with the text.
                val consumed = displayedCandidateConsumedInput(
                    groups = groups,
                    candidate = text,
                    inputLength = composing.length,
                    isT9Composition = isT9Composition,
                    selectedGroupLabel = selectedGroupLabel,
                )
                Surface(
                    onClick = remember(candidatesPending, onSuggestion, text, consumed) {
                        {
                            // The remembered lambda is keyed on text and consumed, so each chip
                            // captures its own pair.
                            if (!candidatesPending) {
                                onSuggestion(text, consumed)
                            }
                        }
                    },
                    modifier = Modifier.testTag("candidate_grid_cell_${slot.index}"),
                    shape = RoundedCornerShape(8.dp),
                    color = if (slot.index == 0) {
                        // Only the first candidate, index 0, gets a filled background, which
                        // matches the primary text colour that CandidateWordContent gives it.
                        MaterialTheme.colorScheme.surface
                    } else {
                        Color.Transparent
                    },
                ) {
                    CandidateWordContent(t9Mode, slot, text).invoke()
                }
            }
        }
    }
}
