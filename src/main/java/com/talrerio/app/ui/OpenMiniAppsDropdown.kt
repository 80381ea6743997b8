/*
 * Sets Nav.ddOpen to true on each call and never resets it.
 */
package com.talrerio.app.ui

internal val OpenMiniAppsDropdown: () -> Unit = { Nav.ddOpen = true }
