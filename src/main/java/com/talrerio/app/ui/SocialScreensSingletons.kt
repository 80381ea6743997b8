/*
 * Holds a reusable composable that adds 8 dp of spacing, then a full-width button that opens the
 * sheet keyed "newGroup" through Nav.
 */
package com.talrerio.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint", "detekt", "ktfmt")
object SocialScreensSingletons {
	internal var newGroupButton: @Composable () -> Unit = {
		Spacer(Modifier.height(8.dp))
		XMButton(
			"+ New group",
			onClick = { Nav.openSheet(Sheet("newGroup")) },
			full = true,
		)
	}
}
