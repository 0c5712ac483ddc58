/*
 * Holds fixed composable lambdas for the history screen's title, back button, search field hint
 * and icons, delete dialog texts, and per-row action icons. Each is a val on an object, so one
 * instance is created and shared by every use instead of a fresh lambda per composition. Most take
 * no receiver, while the two dialog button labels take a RowScope receiver to fit button content
 * slots.
 */
package com.evrerix.requestapp.ui.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Stable holder for the default composable lambda instances in this file.
 */
object ComposableSingletons {
  internal val titleLambda: @Composable () -> Unit = @Composable {
    Text(text = "History", fontWeight = FontWeight.Bold)
  }

  /**
   * The "Back" description gives screen readers a label, since this icon has no visible text.
   */
  internal val backIconLambda: @Composable () -> Unit = @Composable {
    Icon(imageVector =
        Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  internal val searchPlaceholderLambda: @Composable () -> Unit = @Composable {
    Text("Search history...")
  }

  /**
   * A null content description makes accessibility services treat this search icon as decorative.
   */
  internal val searchIconLambda: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Search, null)
  }

  internal val clearSearchIconLambda: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Clear, contentDescription = "Clear search")
  }

  /**
   * The theme's error color marks this label as the destructive choice, set apart from Cancel.
   */
  internal val deleteButtonLambda: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Delete", color = MaterialTheme.colorScheme.error)
  }

  /**
   * Shares the RowScope receiver type with the Delete label, so either can fill the same button
   * slot.
   */
  internal val cancelButtonLambda: @Composable RowScope.() -> Unit = @Composable {
    Text("Cancel")
  }

  internal val deleteDialogTitleLambda: @Composable () -> Unit = @Composable {
    Text("Delete Entry")
  }

  /**
   * The fixed 20dp size matches the Edit and Delete icons, keeping the row's action icons uniform.
   */
  internal val openImdbIconLambda: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.OpenInNew,
      contentDescription = "Open IMDb",
      modifier = Modifier.size(20.dp)
    )
  }

  internal val editIconLambda: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Edit,
      contentDescription = "Edit",
      modifier = Modifier.size(20.dp)
    )
  }

  /**
   * Error tint matches the red Delete dialog label, so the destructive action looks the same in
   * both places.
   */
  internal val deleteIconLambda: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Delete,
      contentDescription = "Delete",
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme.error
    )
  }
}
