/*
 * Switches to external wallet mode without checking or storing any address.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Xmr

internal object XmrExternalMode : () -> Unit {
    override fun invoke() { Xmr.setMode("external"); Xmr.saveMode(); Nav.closeSheet(); Nav.toast("External wallet mode") }
}
