/*
 * Holds a location's display symbol together with its country name.
 */
package ru.elrelin.app

data class LocationFlag(val symbol: String, val country: String)
