/*
 * Tag-click callback receiving the tag string; invoking it has no effect.
 */
package com.talrerio.app.ui

internal object RichTextTagClick : (String) -> Unit {
    override fun invoke(tag: String) {
    }
}
