/*
 * Lists the bookmarked MediaItems from WatchlistViewModel's uiState as cards, with a spinner while
 * loading and a fixed message when the list is empty. Each card can drop its bookmark through the
 * view model by id, or hand the whole item to onNavigateToRequest. The screen keeps no state and
 * redraws when uiState changes. Static pieces such as the title, icons and button content come
 * from ComposableSingletons.
 */
package com.evrerix.requestapp.ui.watchlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evrerix.requestapp.data.model.MediaItem

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchlistScreen(
    viewModel: WatchlistViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToRequest: (MediaItem) -> Unit
) {
    // Each new uiState value recomposes the screen, and the when below reads it fresh each time.
    val state by viewModel.uiState.collectAsState()
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = ComposableSingletons.titleLambda,
                navigationIcon = { IconButton(onClick = onNavigateBack, content = ComposableSingletons.backIconLambda) }
            )
        }
    ) { padding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp)) {
            // Loading is checked first, so the spinner replaces the list even when items are
            // already present. The empty message appears only once loading is false.
            when {
                state.isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                // The empty message is called with this Column's scope as its receiver.
                state.items.isEmpty() -> ComposableSingletons.emptyMessageLambda(this)
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keys tie each row to its item's id, so removing one bookmark does not shift
                    // other rows' state. Ids must be unique, since LazyColumn rejects a repeated
                    // key.
                    items(state.items, key = { it.id }) { item ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(item.title, fontWeight = FontWeight.Bold)
                                    // Blank parts are dropped before joining. A year of "2021" and
                                    // a displayName of "Series" give "2021 • Series", while a
                                    // blank year gives just "Series" with no stray separator.
                                    Text(
                                        listOf(item.year, item.type.displayName).filter { it.isNotBlank() }.joinToString(" • "),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                    // The release line is left out entirely when releaseDate is
                                    // blank.
                                    if (item.releaseDate.isNotBlank()) {
                                        Text("Release: ${item.releaseDate}", style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                                // Removal passes only the id; the card disappears when the view
                                // model emits a uiState without that item.
                                IconButton(onClick = { viewModel.removeBookmark(item.id) }, content = ComposableSingletons.removeIconLambda)
                                // The whole MediaItem goes to the request screen, not just its id.
                                Button(onClick = { onNavigateToRequest(item) }, content = ComposableSingletons.requestButtonLambda)
                            }
                        }
                    }
                }
            }
        }
    }
}
