/*
 * Deletes the vault's profile on the IO dispatcher, then writes the outcome and a user notice into
 * the caller's Compose states. The deleting flag is always cleared at the end, whether deletion
 * succeeded, failed or was cancelled.
 */
package ru.elrelin.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.elrelin.app.security.ProfileVault

internal suspend fun deleteLocalProfile(
    vault: ProfileVault,
    profilePresent: MutableState<Boolean>,
    storageUnavailable: MutableState<Boolean>,
    notice: MutableState<String?>,
    deleting: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            vault.delete()
        }
        profilePresent.value = false
        storageUnavailable.value = false
        notice.value = "Локальный профиль удалён."
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        // The profile is reported absent even on failure, with storage flagged unavailable until a
        // new import.
        profilePresent.value = false
        storageUnavailable.value = true
        notice.value =
            "Удаление не завершено. Повторите попытку; профиль недоступен до повторного импорта."
    } finally {
        deleting.value = false
    }
}
