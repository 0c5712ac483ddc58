package com.evrerix.requestapp.ui.form

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evrerix.requestapp.data.model.SearchResultItem
import com.evrerix.requestapp.ui.components.dpadFocusable

/**
 * One title in a discovery rail: its name and year; a click selects it for the request.
 */
@Composable
fun DiscoveryItemCard(item: SearchResultItem, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .width(140.dp)
            .dpadFocusable(onClick = onClick)
            .clickable(onClick = onClick)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(item.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(item.year.ifBlank { "TBA" }, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
