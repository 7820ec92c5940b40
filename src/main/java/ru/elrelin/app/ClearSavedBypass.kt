/*
 * Clears the stored bypass choices by saving an empty set through the store.
 */
package ru.elrelin.app

import ru.elrelin.app.vpn.routing.AppBypassStore

suspend fun clearSavedBypass(store: AppBypassStore) = store.save(emptySet())
