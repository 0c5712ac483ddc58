/*
 * Holds the watchlist screen's fixed composable pieces (title, back icon, empty-list message,
 * remove icon and request-button content) as values created once on the object, so callers reuse
 * the same lambda instances instead of building new ones. None take parameters and all text is
 * fixed. Title, back and empty-message colors come from MaterialTheme at composition, the remove
 * tint is a fixed Color, and the request content sets no color, so it inherits one from its
 * container.
 */
package com.evrerix.requestapp.ui.watchlist

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.BookmarkRemove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * @suppress
 */
object ComposableSingletons {
  /**
   * The primary color is read inside the lambda, so it follows whichever theme is active where it
   * is composed.
   */
  val titleLambda: @Composable () -> Unit = {
    Text(
        text = "🔖 Watchlist / Bookmarks",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
    )
  }

  /**
   * The AutoMirrored arrow flips in right-to-left layouts, and its description is what
   * accessibility services announce.
   */
  val backIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector =
            Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = MaterialTheme.colorScheme.onSurface,
    )
  }

  /**
   * The ColumnScope receiver means it can only be passed where a Column-scoped content slot is
   * expected.
   */
  val emptyMessageLambda: @Composable ColumnScope.() -> Unit = {
    Text(
        text =
            "No bookmarked titles yet. Search for upcoming movies/shows and tap Bookmark to save them for later!",
        modifier = Modifier.padding(
            16.dp,
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
  }

  /**
   * The tint is a constant Color, so unlike the other pieces it does not change with the theme.
   */
  val removeIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector =
            Icons.Default.BookmarkRemove,
        contentDescription = "Remove",
        tint = Color(
            0xFFFF4444,
        ),
    )
  }

  /**
   * RowScope content shows a 16dp icon, a 4dp gap and a bold label; the icon has a null
   * description because the adjacent text already labels it.
   */
  val requestButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        contentDescription = null,
        modifier = Modifier.size(
            16.dp,
        ),
    )
    Spacer(Modifier.width(4.dp))
    Text("Request", fontWeight = FontWeight.Bold)
  }
}
