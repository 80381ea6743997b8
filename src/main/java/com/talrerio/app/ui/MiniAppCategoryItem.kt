/*
 * Renders the categories as a row of pills inside a lazy-list item, marking the one equal to
 * catState as on and storing a chosen category back into it.
 */
package com.talrerio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MiniAppCategoryItem(private val cats: List<String>, private val catState: MutableState<String>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(modifier = Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            cats.forEach { cat ->
                val on = catState.value == cat
                // The lambda given to Pill writes this category to catState, so the next
                // recomposition moves the highlight; equal entries in cats would all show as on
                // together.
                Pill(cat, on) { catState.value = cat }
                Spacer(Modifier.width(8.dp))
            }
        }
    }
}
