/*
 * The returned set comes from store.load, so callers get the stored value rather than
 * selected.value.
 */
package ru.elrelin.app

import androidx.compose.runtime.MutableState

import ru.elrelin.app.vpn.routing.AppBypassStore

/**
 * Saves the current selection, then reloads the stored set.
 */
suspend fun saveAndLoadBypass(
    store: AppBypassStore,
    selected: MutableState<Set<String>>,
): Set<String> {
    store.save(selected.value)
    return store.load()
}
