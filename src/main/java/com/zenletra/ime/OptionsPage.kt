/*
 * Builds the keyboard's options menu from the callbacks and flags passed in. OptionsPage collects
 * OptionTileSpec entries in a fixed order, skips the voice, layout and language tiles when their
 * flags are false, and lays the tiles out four to a row. OptionTile draws each one as a clickable
 * Surface whose shape comes from LocalKeyStyle and whose opacity comes from LocalKeyPlateAlpha, so
 * the menu matches the current key style and backdrop. The page holds no state of its own: the
 * caller must change darkTheme or hapticEnabled and recompose for a toggle tile to update.
 */
package com.zenletra.ime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** One tile of the options page; on is null for plain actions and the current state for toggles. */
private class OptionTileSpec(
    val name: String,
    val icon: ImeIcon,
    val label: String,
    val description: String = label,
    val on: Boolean? = null,
    val onClick: () -> Unit,
)

/** The keyboard options menu: a grid of tiles, each running its callback. */
@Composable
internal fun OptionsPage(
    onClose: () -> Unit,
    onVoice: () -> Unit,
    voiceAvailable: Boolean,
    onSwitchLayout: () -> Unit,
    onSettings: () -> Unit,
    onToggleTheme: () -> Unit,
    onEmoji: () -> Unit,
    onClipboard: () -> Unit,
    darkTheme: Boolean,
    canSwitchLayout: Boolean,
    chinese: Boolean,
    languageToggleEnabled: Boolean,
    onToggleLanguage: () -> Unit,
    hapticEnabled: Boolean,
    onHapticChange: (Boolean) -> Unit,
) {
    /**
     * The order of the add calls is the order of the grid, row by row. Six tiles are always
     * present, so the grid holds between six and nine tiles.
     */
    val tiles = buildList {
        if (voiceAvailable) add(OptionTileSpec("voice", ImeIcon.Microphone, stringResource(R.string.ime_voice), onClick = onVoice))
        if (canSwitchLayout) add(OptionTileSpec("layout", ImeIcon.Layout, stringResource(R.string.ime_layout), onClick = onSwitchLayout))
        add(OptionTileSpec("settings", ImeIcon.Settings, stringResource(R.string.ime_settings), onClick = onSettings))
        // The icon, the label and on all follow darkTheme, so the tile reads as selected while the
        // dark theme is active.
        add(
            OptionTileSpec(
                "theme",
                if (darkTheme) ImeIcon.Moon else ImeIcon.Theme,
                stringResource(if (darkTheme) R.string.ime_theme_dark else R.string.ime_theme_light),
                on = darkTheme,
                onClick = onToggleTheme,
            ),
        )
        add(OptionTileSpec("emoji", ImeIcon.Face, stringResource(R.string.ime_emoji), onClick = onEmoji))
        add(OptionTileSpec("clipboard", ImeIcon.Clipboard, stringResource(R.string.ime_clipboard), onClick = onClipboard))
        // This tile passes a separate description, which becomes its contentDescription; the other
        // tiles reuse their label for that.
        if (languageToggleEnabled) {
            add(
                OptionTileSpec(
                    "language",
                    ImeIcon.Translate,
                    stringResource(if (chinese) R.string.ime_mode_pinyin else R.string.ime_mode_english),
                    stringResource(if (chinese) R.string.ime_mode_pinyin_description else R.string.ime_mode_english_description),
                    onClick = onToggleLanguage,
                ),
            )
        }
        // The callback receives the negated current value, so the caller gets the new state rather
        // than a bare toggle request.
        add(
            OptionTileSpec(
                "haptic",
                ImeIcon.Vibrate,
                if (hapticEnabled) "震动：开" else "震动：关",
                on = hapticEnabled,
                onClick = { onHapticChange(!hapticEnabled) },
            ),
        )
        // Like the haptic tile, this label is a fixed literal rather than a string resource.
        add(OptionTileSpec("close", ImeIcon.Close, "关闭", onClick = onClose))
    }
    /**
     * The title is read here because stringResource is composable and cannot be called inside the
     * semantics block.
     */
    val title = stringResource(R.string.ime_keyboard_options)
    Column(
        Modifier.fillMaxSize().padding(8.dp).semantics { contentDescription = title },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // chunked(4) splits the tiles into rows; for example, seven tiles give one row of 4 and
        // one row of 3.
        tiles.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { OptionTile(it, Modifier.weight(1f)) }
                // Weighted spacers pad a short last row, so its tiles keep the same width as tiles
                // in full rows.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun OptionTile(tile: OptionTileSpec, modifier: Modifier) {
    val scheme = MaterialTheme.colorScheme
    // Plain actions have a null on, so they are drawn in the off colours.
    val on = tile.on == true
    Surface(
        onClick = tile.onClick,
        modifier = modifier
            .height(64.dp)
            .semantics {
                contentDescription = tile.description
                // Only toggle tiles report a selected state; plain actions expose none at all.
                if (tile.on != null) selected = on
            }
            .testTag("option_" + tile.name),
        shape = LocalKeyStyle.current.keyPlateShape(),
        color = (if (on) scheme.primaryContainer else scheme.surface).copy(alpha = LocalKeyPlateAlpha.current ?: 1f),
        contentColor = if (on) scheme.onPrimaryContainer else scheme.onSurface,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // LocalContentColor here is the contentColor set by the Surface, so the icon switches
            // colour with the tile's on state.
            ImeIconView(tile.icon, tint = LocalContentColor.current)
            Spacer(Modifier.height(4.dp))
            // The tile has a fixed 64dp height, so the label is held to a single line.
            Text(tile.label, style = MaterialTheme.typography.labelMedium, maxLines = 1)
        }
    }
}
