/*
 * Gives a Compose element D-pad behavior: a focus listener writes a remembered flag, a key handler
 * reacts to center/Enter releases, and that flag decides whether a border joins the modifier
 * chain. Because the chain is built inside composed, each element that uses it keeps its own focus
 * state.
 */
package com.evrerix.requestapp.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Draws a primary-colored border while focused and triggers onClick when
// the D-pad center or Enter key is released.
fun Modifier.dpadFocusable(
    onClick: (() -> Unit)? = null,
    shape: Shape = RoundedCornerShape(12.dp),
    borderWidth: Dp = 3.dp,
): Modifier = composed {
    // Writing this flag recomposes the chain, which adds or removes the border.
    val isFocused = remember { mutableStateOf(false) }
    val primary = MaterialTheme.colorScheme.primary
    
    this
        .onFocusChanged { isFocused.value = it.isFocused }
        .onKeyEvent {
            // Only KeyUp matches, so a held key fires once on release, while KeyDown and other
            // keys return false and reach other handlers.
            if ((it.key == Key.DirectionCenter || it.key == Key.Enter) && 
                it.type == KeyEventType.KeyUp) {
                onClick?.invoke()
                // Consumes the release even when onClick is null.
                true
            } else false
        }
        .then(
            if (isFocused.value) {
                Modifier.border(borderWidth, primary, shape)
            } else Modifier
        )
}
