package com.talrerio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable fun XmrSheet() {}
@Composable fun XmrExternalSheet() {}
@Composable fun XmrPaySheet() {}
@Composable fun XmrReceiveSheet() {}
@Composable fun XapSheet(arg: Any?) {}
