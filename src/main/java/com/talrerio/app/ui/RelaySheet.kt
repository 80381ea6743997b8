/*
 * Edits the general relay list and the group relay list. Both lists are copied from RelayPool into
 * local state once, and RelayList draws either one with its remove buttons and add row. Reset and
 * Save each get both lists together.
 */
package com.talrerio.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.talrerio.app.core.RelayPool

/** The relays sheet: the relay list and the group-relay list, each with add and remove, then reset or save. */
@Composable
fun RelaysSheet() {
    // Edits change only these holders, which are then passed to the reset and save actions.
    val list = remember { mutableStateOf(RelayPool.relays) }
    val glist = remember { mutableStateOf(RelayPool.groupRelays) }
    val add = remember { mutableStateOf("") }
    val gadd = remember { mutableStateOf("") }
    Text("Relays", fontSize = 18.sp)
    // remove is a factory: RelayList calls it with each URL to get that row's own click handler.
    RelayList(list.value, add, RelayAddInputChange(add), RelayAddAction(add, list)) { RelayRemoveAction(it, list) }
    Text("Group relays", fontSize = 18.sp)
    RelayList(glist.value, gadd, GroupRelayInputChange(gadd), GroupRelayAddAction(gadd, glist)) { GroupRelayRemoveAction(it, glist) }
    Row {
        XMButton("Reset", RelaysResetAction(list, glist), kind = BtnKind.Line)
        XMButton("Save", RelaysSaveAction(list, glist))
    }
}

@Composable
private fun RelayList(urls: List<String>, input: MutableState<String>, onInput: (String) -> Unit, onAdd: () -> Unit, remove: (String) -> () -> Unit) {
    for (u in urls) Row(verticalAlignment = Alignment.CenterVertically) {
        Text(u, Modifier.weight(1f), fontFamily = Mono, fontSize = 13.sp)
        XMButton("Remove", remove(u), kind = BtnKind.Ghost)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The field shows input.value, but each change goes through onInput, so the caller decides
        // what gets stored.
        OutlinedTextField(input.value, onInput, Modifier.weight(1f), placeholder = { Text("relay address") }, singleLine = true)
        XMButton("Add", onAdd, kind = BtnKind.Line)
    }
}
