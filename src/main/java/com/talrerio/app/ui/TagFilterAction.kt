/*
 * Sets the filter and tab on S, calls S.save, and then switches Nav.section.
 */
package com.talrerio.app.ui

internal object TagFilterAction : (String) -> Unit {
    override fun invoke(t: String) { S.tagFilter = t; S.shortTab = "tags"; S.save(); Nav.section = "shorts" }
}
