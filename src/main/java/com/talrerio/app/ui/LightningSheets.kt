package com.talrerio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable fun NwcSheet() {}
@Composable fun SatsPaySheet() {}
@Composable fun SatsReceiveSheet() {}
@Composable fun ZapSheet(arg: Any?) {}
@Composable fun NeedWalletSheet() {}
suspend fun doZap(pk: String, eid: String, sats: Int, comment: String): Pair<String, Boolean> = TODO()
