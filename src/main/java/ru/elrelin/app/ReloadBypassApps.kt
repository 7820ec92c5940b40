/*
 * Rebuilds the app list through bypassApps with no app preselected.
 */
package ru.elrelin.app

import android.content.Context

suspend fun reloadBypassApps(context: Context): List<BypassApp> = bypassApps(context, emptySet())
