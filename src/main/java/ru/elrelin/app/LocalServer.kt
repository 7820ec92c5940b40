package ru.elrelin.app

/**
 * Immutable server entry with its selection and subscription-origin flags.
 */
internal class LocalServer(
    val id: String,
    val endpoint: String,
    val label: String,
    val selected: Boolean,
    val fromSubscription: Boolean,
)
