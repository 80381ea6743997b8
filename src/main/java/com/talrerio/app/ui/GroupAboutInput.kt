/*
 * Writes each edit of the group description into shared state unchanged, with no filtering.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/** Group about/description field. */
internal class GroupAboutInput(
    private val aboutState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        aboutState.value = input
    }
}
