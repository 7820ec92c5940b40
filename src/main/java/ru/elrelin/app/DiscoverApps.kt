/*
 * Lists apps through bypassApps, passing previousSelection through as the prior selection.
 */
package ru.elrelin.app

import android.content.Context

suspend fun discoverApps(context: Context, previousSelection: Set<String>): List<BypassApp> =
    bypassApps(context, previousSelection)
