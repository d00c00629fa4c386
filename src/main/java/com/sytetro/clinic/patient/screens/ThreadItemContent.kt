/*
 * Draws one message of a conversation as a chat bubble, looking it up by index in the given items.
 * Its alignment and colors depend on whether the current user sent it.
 */
package com.sytetro.clinic.patient.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sytetro.clinic.common.network.MessageDto

@Composable
internal fun LazyItemScope.ThreadItemContent(
    index: Int,
    items: List<MessageDto>,
    myId: Long?
) {
    // index must lie within items, or this lookup throws.
    val m = items[index]
    // A null myId makes every message count as not mine, so each bubble sits left in the
    // surfaceVariant colors. With myId 7 and sender_id 7, the bubble is right-aligned and primary.
    val mine = (myId != null && m.sender_id == myId)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The width cap stops long messages from spanning the whole row, so the left or right
        // alignment stays visible.
        Surface(
            color = if (mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.widthIn(max = 320.dp)
        ) {
            Text(
                m.body,
                color = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(
                    horizontal = 12.dp,
                    vertical = 8.dp
                )
            )
        }
    }
}
