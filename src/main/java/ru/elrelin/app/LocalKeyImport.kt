/*
 * Builds a Compose form that takes one private key by typing, pasting from the clipboard or
 * picking a file, then validates and stores it. Every input source goes through accept, which
 * enforces the 16384-character limit and clears any earlier message. File reads and the
 * validate-then-save step run on Dispatchers.IO in the composition's coroutine scope. The shared
 * busy flag disables every input until that work finishes. All status and error text goes through
 * the single message state.
 */
package ru.elrelin.app

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elrelin.app.security.ProfileVault
import ru.elrelin.app.security.readBytesBounded

@Composable
fun LocalKeyImport(vault: ProfileVault, validate: (String) -> String?, onSaved: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var key by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // A 20000-character candidate leaves key unchanged and only sets the size message; an accepted
    // candidate replaces key and clears any earlier message.
    fun accept(candidate: String) {
        if (candidate.length > 16384) { message = "Слишком большой ключ. Максимальный размер — 16 КБ."; return }
        key = candidate; message = null
    }
    // A null uri means the picker was dismissed, so nothing changes and busy is never set.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            busy = true
            scope.launch {
                try {
                    accept(withContext(Dispatchers.IO) { readKeyText(uri, context) })
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    message = "Файл не прочитан. Нужен UTF-8 файл с одним VLESS-ключом до 16 КБ."
                } finally { busy = false }
            }
        }
    }
    Text(
        "Здесь поддерживается один VLESS WS/TLS или TCP/REALITY профиль. HTTPS-подписку можно импортировать отдельно на экране «Серверы».",
    )
    // Keyboard edits also go through accept, and the password transformation keeps the key masked
    // on screen.
    OutlinedTextField(
        value = key,
        onValueChange = ::accept,
        modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
        enabled = !busy,
        label = { Text("Приватный VLESS-ключ") },
        placeholder = { Text("vless://…") },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(
            onClick = {
                try {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = clipboard.primaryClip
                    // A clip is used only if it has exactly one item with text and is described as
                    // plain text or HTML; that text is trimmed before the size check.
                    if (clip != null && clip.itemCount == 1 && clip.getItemAt(0).text != null &&
                        (clip.description.hasMimeType("text/plain") ||
                            clip.description.hasMimeType("text/html"))
                    ) {
                        accept(clip.getItemAt(0).text.toString().trim())
                    } else message = "В буфере нет текстового ключа."
                } catch (_: Exception) {
                    message = "Не удалось прочитать буфер обмена."
                }
            },
            enabled = !busy,
        ) { Text("Вставить") }
        // The picker offers text and generic binary files, but readKeyText still rejects anything
        // that is not valid UTF-8.
        OutlinedButton(
            onClick = { importer.launch(arrayOf("text/*", "application/octet-stream")) },
            enabled = !busy,
        ) { Text("Файл") }
    }
    // The button works only while idle and the field is not blank. busy is set before the launch
    // so a second tap cannot start another save.
    Button(
        onClick = {
            busy = true
            val candidate = key.trim()
            scope.launch {
                try {
                    val rejection = withContext(Dispatchers.IO) {
                        // validate returns null for an acceptable key or a rejection message; save
                        // runs only on null, so a rejected key never reaches the vault.
                        validate(candidate) ?: run { vault.save(candidate); null }
                    }
                    if (rejection != null) {
                        message = rejection
                    } else {
                        // The field is cleared before onSaved, so the saved key does not stay in
                        // composition state.
                        key = ""
                        message = "Профиль сохранён. Подключение запускается отдельно с системным VPN-разрешением."
                        onSaved()
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    message = "Не удалось сохранить профиль в защищённом хранилище. Повторите попытку."
                } finally {
                    busy = false
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && key.isNotBlank(),
    ) {
        if (busy) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        else Text("Добавить профиль")
    }
    Text(
        "Ключ добавится в локальный каталог и станет выбранным. Ключ скрыт и не отправляется в сеть. Буфер обмена принадлежит системе и автоматически не очищается.",
        style = MaterialTheme.typography.bodySmall,
    )
    message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
}

/**
 * Reads at most 16384 bytes through readBytesBounded and decodes them strictly, trimming
 * surrounding whitespace.
 */
private fun readKeyText(uri: Uri, context: Context): String {
    require(uri.scheme == "content")
    // If the resolver returns no stream, bytes stays null and control falls through to the error
    // below.
    val bytes = context.contentResolver.openInputStream(uri)?.use { stream -> readBytesBounded(stream, 16384) }
    if (bytes != null) {
        try {
            // Strict UTF-8 decoding; a leading byte order mark is dropped
            return Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
                .removePrefix("\uFEFF").trim()
        } finally { bytes.fill(0) }
    }
    // The IllegalStateException thrown here is caught by the caller's generic catch and becomes
    // the file message.
    error("Unreadable file")
}
