package com.talrerio.app.ui

/** Welcome screen: open the "create" screen. */
internal object WelcomeCreateClick : () -> Unit {
    /**
     * Stateless singleton, so one shared instance can serve every click.
     */
    override fun invoke() { Nav.go("create") }
}
