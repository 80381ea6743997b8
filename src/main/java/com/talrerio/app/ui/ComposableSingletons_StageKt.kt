/*
 * Holds a composable lambda that renders nothing when invoked.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.Composable

@Suppress("ktlint", "detekt", "ktfmt")
object `ComposableSingletons$StageKt` {
	internal var lambda_1: @Composable () -> Unit = {}
}
