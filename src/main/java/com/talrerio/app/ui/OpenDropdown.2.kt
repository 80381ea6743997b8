package com.talrerio.app.ui

/** Opens the wallet dropdown. */
internal val OpenDropdown: (() -> Unit) = { Nav.ddOpen = true }
