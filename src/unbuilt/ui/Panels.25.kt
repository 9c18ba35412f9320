/*
 * Two small handlers for the object-group list: one flips a group's membership in the set of
 * expanded groups, and the other renames a group through renameGroup and then leaves rename mode.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnezo.desktop.AppState
import com.velnezo.desktop.renameGroup

// Collapses the group if it is expanded, expands it otherwise.
private fun toggleObjectGroup(group: String, openState: MutableState<Set<String>>) {
    // A new set is assigned instead of changing the old one, so the state sees a different value
    // and triggers recomposition.
    openState.value = if (openState.value.contains(group))openState.value - group else openState.value + group
}

/**
 * renamingState is cleared only after renameGroup returns, so if the rename throws, the rename
 * field stays open.
 */
private fun renameGroupAndClose(state: AppState, group: String, renamingState: MutableState<Boolean>, newName: String) {
    renameGroup(state, group, newName)
    renamingState.value = false
}
