package com.evrerix.requestapp.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evrerix.requestapp.data.model.MediaItem

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    viewModel: HistoryViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToForm: (Long) -> Unit
) {
    val state = viewModel.uiState.collectAsState()
    val uiState = state.value
    val context = LocalContext.current
    val itemToDelete = remember { mutableStateOf<MediaItem?>(null) }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = ComposableSingletons.titleLambda,
                navigationIcon = { IconButton(onClick = onNavigateBack, content = ComposableSingletons.backIconLambda) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = viewModel::onSearchQueryChange,
                placeholder = ComposableSingletons.searchPlaceholderLambda,
                leadingIcon = ComposableSingletons.searchIconLambda,
                trailingIcon = if (uiState.searchQuery.isNotEmpty()) {
                    { IconButton(onClick = { viewModel.onSearchQueryChange("") }, content = ComposableSingletons.clearSearchIconLambda) }
                } else null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            uiState.resendSuccessMessage?.let { Message(it, Color(0xFF00E676), viewModel::dismissMessages) }
            uiState.resendErrorMessage?.let { Message(it, MaterialTheme.colorScheme.error, viewModel::dismissMessages) }
            when {
                uiState.isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                uiState.filteredItems.isEmpty() -> Text(
                    if (uiState.searchQuery.isBlank()) "No requests yet." else "No requests match your search.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                else -> {
                    val items = uiState.filteredItems
                    val content = HistoryItemContent(items, onNavigateToForm, viewModel, context, state, itemToDelete)
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(count = items.size) { index -> content(this, index) }
                    }
                }
            }
        }
    }

    itemToDelete.value?.let { item ->
        AlertDialog(
            onDismissRequest = { itemToDelete.value = null },
            title = ComposableSingletons.deleteDialogTitleLambda,
            text = { Text("Delete \"${item.getFormattedName()}\" from your history?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteItem(item.id)
                        itemToDelete.value = null
                    },
                    content = ComposableSingletons.deleteButtonLambda
                )
            },
            dismissButton = {
                TextButton(onClick = { itemToDelete.value = null }, content = ComposableSingletons.cancelButtonLambda)
            }
        )
    }
}

@Composable
private fun Message(text: String, color: Color, onDismiss: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = color, modifier = Modifier.weight(1f))
        TextButton(onClick = onDismiss) { Text("OK") }
    }
}
