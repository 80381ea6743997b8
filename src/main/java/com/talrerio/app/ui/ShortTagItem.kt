/*
 * Renders one row of a lazy tag list: the tag at index i becomes a FollowTagChip with true as its
 * flag, then a 6 dp horizontal gap follows.
 */
package com.talrerio.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * i indexes items directly, so items must cover every index the list requests.
 */
class ShortTagItem(
    private val items: List<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val it = items[i]
        FollowTagChip(it, true)
        Spacer(Modifier.width(6.dp))
    }
}
