/*
 * Stores the package names of the apps that run outside the VPN, one per line in a file of the
 * no-backup directory. Every load reads the file, so the :vpn process sees the set saved by the
 * app at its next connect; save replaces the file atomically (temporary file, then rename).
 */
package ru.elrelin.app.vpn.routing

import android.content.Context
import java.io.File
import java.io.IOException

class AppBypassStore(context: Context) {
    private val file = File(context.noBackupFilesDir, "app_bypass.txt")

    /** The saved package names; empty when none were saved. */
    fun load(): Set<String> =
        if (file.exists()) file.readLines().filter(String::isNotBlank).toSet() else emptySet()

    /** Stores [packages] in place of the saved set and returns the set now stored. */
    fun save(packages: Set<String>): Set<String> {
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(packages.sorted().joinToString("\n"))
        if (!temp.renameTo(file)) throw IOException("Bypass list not replaced")
        return load()
    }
}
