package com.talrerio.app.ui

import com.talrerio.app.core.MiniApp

/** Item key for the mini-app list: the key of the app at the given index. */
class MiniAppItemKey(private val key: (MiniApp) -> Any?, private val apps: List<MiniApp>) : (Int) -> Any? {
    /**
     * The index must lie within apps, or the list lookup throws.
     */
    override fun invoke(index: Int) = key(apps[index])
}
