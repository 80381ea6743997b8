package com.talrerio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable fun WelcomeScreen() {}
@Composable fun CreateScreen() {}
@Composable fun LoginNsecScreen() {}
@Composable fun LoginSignerScreen() {}
@Composable fun KeysSheet() {}
@Composable fun BackupExportSheet() {}
@Composable fun DeleteAccountSheet() {}
@Composable fun DeleteWalletsSheet() {}
internal fun getBackupText(s: MutableState<String>) = s.value
internal fun setBackupText(s: MutableState<String>, v: String) { s.value = v }
internal fun getPassword(s: MutableState<String>) = s.value
internal fun setPassword(s: MutableState<String>, v: String) { s.value = v }
internal fun setBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setSaving(s: MutableState<Boolean>, v: Boolean) { s.value = v }
