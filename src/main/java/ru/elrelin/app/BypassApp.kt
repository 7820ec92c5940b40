/*
 * Holds one installed app as a bypass candidate, with an optional uid.
 */
package ru.elrelin.app

class BypassApp(val packageName: String, val label: String, val uid: Int?)
