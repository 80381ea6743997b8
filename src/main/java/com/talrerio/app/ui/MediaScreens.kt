package com.talrerio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.talrerio.app.core.Track

@Composable fun ShortsScreen() {}
@Composable fun MusicScreen() {}
@Composable fun StudioScreen(kind: String) {}
@Composable fun BlossomSheet() {}
@Composable fun QueueSheet() {}
@Composable fun TagsSheet() {}
internal fun getBlossomText(s: MutableState<String>) = s.value
internal fun setBlossomText(s: MutableState<String>, v: String) { s.value = v }
internal fun musicScreenArtist(authors: MutableState<Map<String, String>>, t: Track): String = authors.value[t.pubkey] ?: t.pubkey.take(8)
