/*
 * Sends the fixed reaction string e for eid when invoked.
 */
package com.talrerio.app.ui

internal class ReactSendEidAction(val eid: String, val e: String): () -> Unit {
  override fun invoke() {
    Acts.doReactSend(eid, e)
  }
}
