/*
 * Callback that asks Nav to open the sheet built from the tags name.
 */
package com.talrerio.app.ui

internal object ShortTagsSheetOpen : () -> Unit {
    override fun invoke() {
        Nav.openSheet(Sheet("tags"))
    }

}
