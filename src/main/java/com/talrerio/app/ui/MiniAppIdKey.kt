/*
 * Keys each MiniApp by its id, ignoring all other fields.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.MiniApp

val MiniAppIdKey: (MiniApp) -> Any? = { it.id }
