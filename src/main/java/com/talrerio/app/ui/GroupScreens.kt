package com.talrerio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.talrerio.app.core.ChatMsg
import com.talrerio.app.core.Group

@Composable fun ChatsScreen() {}
@Composable fun ChannelScreen(data: ChannelData) {}
@Composable fun NewGroupSheet() {}
@Composable fun EditGroupSheet(gid: String) {}
@Composable fun NewChannelSheet(gid: String) {}
@Composable fun ChanKeySheet(arg: Any?) {}
@Composable fun ReqKeySheet(arg: Any?) {}
@Composable fun ShareKeySheet(arg: Any?) {}
@Composable fun MsgBubble(msg: ChatMsg, group: Group, channel: String) {}
