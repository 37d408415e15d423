package com.zenletra.ime

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The candidates of the composition, or the continuation candidates after a commit: the reading
 * with its cursor, the pinyin groups, one row of candidates (with the rephrase chip where it fits),
 * and the expanded grid. Picking a candidate reports the input it consumes.
 */
@Composable
internal fun CandidatePanel(
    composing: String,
    pending: Boolean,
    displayInput: String,
    t9Composition: Boolean,
    suggestions: List<String>,
    scores: List<Int>,
    groups: List<PinyinCandidateGroup>,
    selectedGroupLabel: String,
    wordStatus: String?,
    disclosure: CandidateDisclosure,
    compactChineseT9: Boolean,
    continuation: Boolean,
    onGroupSelected: (String) -> Unit,
    onSuggestion: (String, Int) -> Unit,
    onToggleDisclosure: () -> Unit,
    onDismiss: () -> Unit,
    segments: List<T9DisplaySegment>,
    cursor: Int?,
    onCursorChange: (Int?) -> Unit,
    showRephrase: Boolean,
    rephraseBusy: Boolean,
    rephraseStatus: String?,
    onRephrase: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val label = compositionDisplayLabel(displayInput, t9Composition, selectedGroupLabel, segments)
    Column(Modifier.fillMaxWidth().testTag("candidate_panel")) {
        if (label != null) {
            val offsets = compositionDisplayOffsets(displayInput, label)
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                label.forEachIndexed { index, char ->
                    val caretBefore = cursor != null && cursor == offsets[index] && index > 0
                    Text(
                        (if (caretBefore) "|" else "") + char,
                        Modifier
                            .clickable { onCursorChange(offsets[index + 1].takeIf { it < displayInput.length }) }
                            .testTag("composition_char_$index"),
                        color = colors.onSurfaceVariant,
                        fontSize = 14.sp,
                    )
                }
                wordStatus?.takeIf { it.isNotBlank() }?.let {
                    Text("  $it", color = colors.onSurfaceVariant, fontSize = 12.sp)
                }
            }
        }
        if (groups.size > 1 && !t9Composition && disclosure == CandidateDisclosure.EXPANDED) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(groups.size) { index ->
                    val group = groups[index]
                    Text(
                        group.label,
                        Modifier
                            .clickable { onGroupSelected(group.label) }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                            .testTag("pinyin_group_${group.label}"),
                        color = if (group.label == selectedGroupLabel) colors.primary else colors.onSurface,
                        fontSize = 14.sp,
                    )
                }
            }
        }
        if (disclosure == CandidateDisclosure.EXPANDED && !continuation) {
            val entries = expandedCompositionCandidates(groups, selectedGroupLabel, suggestions, t9Composition)
            val item = T9ExpandedCandidatesItem(
                entries,
                pending,
                { candidate ->
                    onSuggestion(
                        candidate,
                        displayedCandidateConsumedInput(groups, candidate, composing.length, t9Composition, selectedGroupLabel),
                    )
                },
                TextStyle(fontSize = 18.sp, textAlign = TextAlign.Center),
            )
            LazyVerticalGrid(GridCells.Fixed(4), Modifier.fillMaxWidth().heightIn(max = 220.dp)) {
                items(entries.size) { index -> item.invoke(this, index) }
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            val slots = candidateRowWithRephrase(suggestions, scores, showRephrase)
            val row = CandidateRowItem(
                slots, rephraseBusy, pending, onRephrase, groups, composing, t9Composition,
                selectedGroupLabel, onSuggestion, compactChineseT9,
            )
            LazyRow(Modifier.weight(1f).testTag("candidate_row"), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                items(slots.size) { index -> with(row) { invoke(index) } }
            }
            rephraseStatus?.takeIf { it.isNotBlank() && showRephrase }?.let {
                Text(it, color = colors.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
            }
            if (!continuation) {
                Box(
                    Modifier.clickable(onClick = onToggleDisclosure).padding(6.dp).testTag("candidate_disclosure"),
                ) {
                    ImeIconView(
                        if (disclosure == CandidateDisclosure.EXPANDED) ImeIcon.ChevronUp else ImeIcon.ChevronDown,
                        Modifier.size(20.dp),
                    )
                }
            } else {
                Box(Modifier.clickable(onClick = onDismiss).padding(6.dp).testTag("candidate_dismiss")) {
                    ImeIconView(ImeIcon.Close, Modifier.size(18.dp))
                }
            }
        }
    }
}

/** One candidate of the expanded T9 grid. */
@Composable
internal fun T9CandidateLabel(text: String, candidateTextStyle: TextStyle) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(text, style = candidateTextStyle, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
    }
}
