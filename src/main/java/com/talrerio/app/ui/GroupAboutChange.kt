/*
 * Text field callback that stores each edit of the about text unchanged.
 */
package com.talrerio.app.ui

internal class GroupAboutChange(
    private val about: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) { about.value = text }
}
