package com.talrerio.app.ui

/** Closes the open sheet. */
internal object CloseSheetClick : () -> Unit {
  /**
   * Holds no state, so one shared object serves every caller.
   */
  override fun invoke() { Nav.closeSheet() }
}
