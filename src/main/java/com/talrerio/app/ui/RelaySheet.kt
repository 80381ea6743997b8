package com.talrerio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable fun RelaysSheet() {}
