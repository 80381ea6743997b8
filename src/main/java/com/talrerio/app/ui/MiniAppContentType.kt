/*
 * Maps every item, whatever its value, to null as its content type.
 */
package com.talrerio.app.ui

val MiniAppContentType: (Any?) -> Any? = { null }
