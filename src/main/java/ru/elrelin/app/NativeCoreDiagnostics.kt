/*
 * Renders a diagnostics block for the bundled Xray component: one button asynchronously asks
 * NativeCoreProbe for the core's version, another opens a dialog with license notices read from a
 * raw resource. Three remembered states drive it. busy disables the probe button and swaps its
 * label for a spinner, version holds the last probe result, and showNotices toggles the dialog.
 */
package ru.elrelin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.elrelin.app.vpn.engine.NativeCoreProbe
import ru.elrelin.app.vpn.engine.NativeCoreVersion

@Composable
fun NativeCoreDiagnostics() {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the composable leaves the
    // composition, so a pending probe does not outlive the screen.
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // null = не проверяли; иначе — результат.
    var version by remember { mutableStateOf<NativeCoreVersion?>(null) }
    // Реестр лицензий — по запросу.
    var showNotices by remember { mutableStateOf(false) }

    if (showNotices) {
        // Because this remember sits inside the if branch, its value is dropped when the dialog
        // closes, so every reopening reads the resource again, synchronously during composition.
        val notices = remember {
            context.resources.openRawResource(R.raw.native_notices)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }
        AlertDialog(
            onDismissRequest = { showNotices = false },
            confirmButton = { TextButton(onClick = { showNotices = false }) { Text("Закрыть") } },
            title = { Text("Лицензии компонентов") },
            text = {
                Text(
                    notices,
                    modifier = Modifier
                        .heightIn(max = 400.dp)
                        .verticalScroll(rememberScrollState()),
                )
            },
        )
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Компонент Xray", style = MaterialTheme.typography.titleMedium)
        Text(
            "Версия встроенного компонента. Проверка не включает VPN и не обращается к сети.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(
            onClick = {
                busy = true
                scope.launch {
                    try {
                        // If the probe throws, this assignment is skipped and the previous result
                        // stays on screen.
                        version = NativeCoreProbe.version(context)
                    } finally {
                        // The reset happens in finally, so an exception or cancellation cannot
                        // leave the button stuck disabled with a spinner.
                        busy = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) {
            if (busy) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text("Показать версию Xray")
            }
        }
        TextButton(onClick = { showNotices = true }) { Text("Посмотреть реестр лицензий") }
        // The state is copied into a local so the when branches can smart-cast it. A null value
        // means no check has run yet, and nothing is shown.
        when (val v = version) {
            is NativeCoreVersion.Available ->
                Text("Xray ${v.version}")
            NativeCoreVersion.Unavailable ->
                Text("Не удалось загрузить Xray. Повторите проверку или обратитесь в поддержку.")
            null -> Unit
        }
    }
}
