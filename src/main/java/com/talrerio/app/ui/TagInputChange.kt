/*
 * Text-change callback that stores input untrimmed; FollowTagAction normalizes it on submit.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class TagInputChange(
    private val add: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        add.value = text
    }
}
