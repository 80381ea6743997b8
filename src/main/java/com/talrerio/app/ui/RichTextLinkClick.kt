/*
 * Link-click callback receiving the link string; invoking it has no effect.
 */
package com.talrerio.app.ui

internal object RichTextLinkClick : (String) -> Unit {
    override fun invoke(link: String) {
    }
}
