package com.zenletra.ime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** Clipboard history, newest as given first; tapping an entry hands its text to onPaste. */
@Composable
internal fun ClipboardPanel(entries: List<String>, onClose: () -> Unit, onPaste: (String) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val entryItem = ClipboardEntryItem(onPaste, entries)
    Column(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.ime_clipboard),
                Modifier.weight(1f),
                color = scheme.onSurface,
                style = MaterialTheme.typography.titleSmall,
            )
            IconButton(
                onClick = onClose,
                modifier = Modifier.semantics { contentDescription = "关闭" }.testTag("clipboard_close"),
            ) { ImeIconView(ImeIcon.Close, tint = scheme.onSurface) }
        }
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (entries.isEmpty()) {
                item { with(EmptyStatusItem("剪贴板里还没有内容")) { invoke() } }
            }
            items(entries.size) { i ->
                Box(Modifier.testTag("clipboard_entry_$i")) { with(entryItem) { invoke(i) } }
            }
        }
    }
}
