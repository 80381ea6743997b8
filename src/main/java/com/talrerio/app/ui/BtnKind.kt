package com.talrerio.app.ui

// Visual style of a button.
enum class BtnKind {
    /**
     * Adding a style forces every exhaustive when over BtnKind to handle it.
     */
    Primary,
    Line,
    Ghost
}
