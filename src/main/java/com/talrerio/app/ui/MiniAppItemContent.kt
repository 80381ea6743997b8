package com.talrerio.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talrerio.app.core.MiniApp

/** The mini-app list item body: the app card followed by a spacer. */
class MiniAppItemContent(private val apps: List<MiniApp>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val app = apps[index]
        AppCard(app)
        // The spacer sits inside the item, so every card is followed by a 10dp gap, including the
        // last.
        Spacer(Modifier.height(10.dp))
    }
}
