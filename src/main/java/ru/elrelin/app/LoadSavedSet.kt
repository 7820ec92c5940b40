/*
 * Reads the stored bypass set as a thin suspend wrapper over store.load.
 */
package ru.elrelin.app

import ru.elrelin.app.vpn.routing.AppBypassStore

suspend fun loadSavedSet(store: AppBypassStore): Set<String> = store.load()
