package com.talrerio.app.ui

import com.talrerio.app.core.Group

/** A group together with one of its channels. */
data class ChannelData(val group: Group, val channel: String)
