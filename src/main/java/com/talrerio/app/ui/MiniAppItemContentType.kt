package com.talrerio.app.ui

import com.talrerio.app.core.MiniApp

// Content type of the mini-app list item at the given index.
class MiniAppItemContentType(private val contentType: (MiniApp) -> Any?, private val apps: List<MiniApp>) : (Int) -> Any? {
    /**
     * The index must lie within apps, or the list lookup throws.
     */
    override fun invoke(index: Int) = contentType(apps[index])
}
