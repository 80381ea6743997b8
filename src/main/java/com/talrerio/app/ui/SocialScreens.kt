package com.talrerio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.talrerio.app.core.NostrEvent
import com.talrerio.app.core.Profile

@Composable fun ProfileScreen(pk: String) {}
@Composable fun ComposeScreen(replyTo: ReplyTo?) {}
@Composable fun SearchScreen(query: String) {}
@Composable fun EditProfileSheet() {}
@Composable fun AuthorSheet(pk: String) {}
@Composable fun ReactSheet(eid: String) {}
@Composable fun NoteCard(e: NostrEvent, p: Profile?, compact: Boolean, onReply: () -> Unit, onReact: () -> Unit, onRepost: () -> Unit, onZap: () -> Unit, onXap: () -> Unit, onAuthor: () -> Unit, onTag: (String) -> Unit, onLink: (String) -> Unit) {}
internal fun setEditProfileBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun getEditProfileName(s: MutableState<String>) = s.value
internal fun getEditProfileAbout(s: MutableState<String>) = s.value
internal fun getEditProfilePicture(s: MutableState<String>) = s.value
internal fun getEditProfileBanner(s: MutableState<String>) = s.value
internal fun setEditProfileBanner(s: MutableState<String>, v: String) { s.value = v }
