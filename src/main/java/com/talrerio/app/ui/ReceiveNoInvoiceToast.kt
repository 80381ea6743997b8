/*
 * Suspending step that shows a "No invoice returned" toast.
 */
package com.talrerio.app.ui

internal class ReceiveNoInvoiceToast {
  suspend fun run() {
    Nav.toast("No invoice returned")
  }
}
