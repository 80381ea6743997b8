package com.talrerio.app.ui

/**
 * Builds a new tags Sheet on every call before opening it.
 */
internal object ShortTagsSheetOpen : Function0<Unit> {
    override fun invoke(): Unit {
        Nav.openSheet(Sheet("tags"))
    }

}
