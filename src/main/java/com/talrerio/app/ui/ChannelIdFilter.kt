package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/** Channel-id field: slugified as the user types (loose — letters, digits, '-'). */
internal class ChannelIdFilter(
    private val idState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        // Example: " My Chan_1! " becomes "mychan1"; non-ASCII letters such as é are kept.
        idState.value =
            input
                .trim()
                .lowercase()
                .filter { it.isLetterOrDigit() || it == '-' }
    }
}
