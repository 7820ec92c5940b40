/*
 * Picks a network id from the candidates, or null when none is validated; for example, with the
 * current network on validated cellular and a validated Wi-Fi present, the Wi-Fi id wins.
 */
package ru.elrelin.app.vpn.engine

object NetworkRecoveryPolicy {
  data class Candidate<T>(
    val id: T,
    val wifi: Boolean,
    val validated: Boolean,
  )

  // Among validated networks, prefers Wi-Fi ones and keeps the current network while it is still eligible.
  fun <T> select(
    candidates: List<Candidate<T>>,
    current: T?,
  ): T? = candidates
    .filter(Candidate<T>::validated)
    .let { validated ->
      validated.filter(Candidate<T>::wifi).ifEmpty { validated }
    }
    .let { preferred ->
      preferred.firstOrNull { candidate -> candidate.id == current }?.id ?: preferred.firstOrNull()?.id
    }
}
