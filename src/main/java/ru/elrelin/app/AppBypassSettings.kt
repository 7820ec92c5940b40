/*
 * Lets the user choose which launchable apps should run outside the VPN, and stores that choice
 * through AppBypassStore. bypassApps builds the list of candidate apps from the package manager
 * and adds any saved packages that no longer show up there. AppBypassSettings loads the stored set
 * and that list off the main thread, then keeps a working `selected` set alongside `saved`, which
 * mirrors what was last written. It writes back only on an explicit save or reset. Editing, saving
 * and resetting all need the VPN to be idle, and a shared busy flag blocks further edits and back
 * navigation while a save or reset coroutine runs.
 */
package ru.elrelin.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elrelin.app.vpn.routing.AppBypassStore

/**
 * Shared muted tone for secondary text on this screen: descriptions, package names, the
 * empty-result note and the unsaved-changes note.
 */
internal val BypassMuted = Color(0xFF9AAFC1)

/**
 * Lists the apps that have a launcher activity and whose INTERNET permission is granted, leaving
 * out this app itself. It then appends saved packages that were not found and sorts the whole
 * list. Runs package manager queries, so callers invoke it on Dispatchers.IO.
 */
internal fun bypassApps(context: Context, saved: Set<String>): List<BypassApp> {
    val packageManager = context.packageManager
    val launchable = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // API 33 added the ResolveInfoFlags overload and deprecated the int overload, so the branch
    // picks the one the running platform expects; both pass no extra match flags.
    val visible = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.queryIntentActivities(launchable, PackageManager.ResolveInfoFlags.of(0))
    } else {
        @Suppress("DEPRECATION")
        packageManager.queryIntentActivities(launchable, 0)
    }
    // An app with several launcher activities resolves once per activity, which is why the mapped
    // list is passed through distinctBy on package name below.
    val installed = visible.mapNotNull { resolved ->
        val app = resolved.activityInfo?.applicationInfo ?: return@mapNotNull null
        if (app.packageName == context.packageName) return@mapNotNull null
        // An app is listed only when the INTERNET permission check returns PERMISSION_GRANTED for
        // its package.
        if (packageManager.checkPermission(Manifest.permission.INTERNET, app.packageName) !=
            PackageManager.PERMISSION_GRANTED
        ) return@mapNotNull null
        // The label has control characters stripped and is capped at 120 characters. If nothing
        // printable is left, the package name is shown instead.
        BypassApp(
            packageName = app.packageName,
            label = app.loadLabel(packageManager).toString()
                .filterNot { it.isISOControl() }
                .take(120)
                .ifBlank { app.packageName },
            uid = app.uid
        )
    }.distinctBy { it.packageName }.toMutableList()
    // Saved packages that are no longer launchable still stay visible so they can be removed.
    installed += saved
        .filter { packageName -> installed.none { it.packageName == packageName } }
        .map {
            // These entries get a null uid, so toggling one of them changes only that package and
            // never pulls in other apps.
            BypassApp(
                packageName = it,
                label = "Не найдено среди приложений со значком запуска",
                uid = null
            )
        }
    // false sorts before true, so saved packages come first, then everything is ordered by
    // lowercased label. Example: with saved = {b} and labels a="Zeta", b="Alpha", c="beta", the
    // order is b, c, a.
    return installed.sortedWith(compareBy<BypassApp> { it.packageName !in saved }.thenBy { it.label.lowercase() })
}

@Composable
fun AppBypassSettings(
    vpnIdle: Boolean,
    onStop: suspend () -> Unit,
    onBack: () -> Unit,
    onNotice: (String) -> Unit
) {
    val context = LocalContext.current
    // Built from the application context and remembered, so the LaunchedEffect keyed on it below
    // runs once while this screen stays composed.
    val store = remember { AppBypassStore(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // Click lambdas and coroutines read currentVpnIdle.value so they see the latest vpnIdle, not
    // the value captured when they were created.
    val currentVpnIdle = rememberUpdatedState(vpnIdle)
    // null means the first load has not finished; the when block below shows a spinner until it is
    // set.
    var apps by remember { mutableStateOf<List<BypassApp>?>(null) }
    // saved mirrors what is persisted and selected is the working copy; any difference between
    // them counts as unsaved changes.
    var saved by remember { mutableStateOf<Set<String>>(emptySet()) }
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    var query by remember { mutableStateOf("") }
    // Set while a save or reset coroutine runs; it disables every control that could change or
    // leave the screen.
    var busy by remember { mutableStateOf(false) }
    var unavailable by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    // Ignored while busy, since leaving composition cancels rememberCoroutineScope and would stop
    // a save or reset halfway through. Unsaved changes open the discard dialog instead of leaving
    // at once.
    fun requestBack() {
        if (busy) return
        if (selected != saved) confirmDiscard = true else onBack()
    }
    // The system back gesture goes through the same check as the on-screen back button.
    BackHandler { requestBack() }
    OutlinedButton(
        onClick = { requestBack() },
        enabled = !busy,
        modifier = Modifier.heightIn(min = 48.dp),
        shape = RoundedCornerShape(16.dp)
    ) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text("Назад")
    }
    // Both reads run on IO, and state is assigned only after both succeed. A failure leaves apps
    // null and sets unavailable, which the when block checks first.
    LaunchedEffect(store) {
        try {
            val storedValue = withContext(Dispatchers.IO) { store.load() }
            val installed = withContext(Dispatchers.IO) { bypassApps(context, storedValue) }
            saved = storedValue
            selected = storedValue
            apps = installed
        } catch (exception: CancellationException) {
            throw exception
        } catch (error: Exception) {
            unavailable = true
        }
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.58f)
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text("Приложения вне VPN", style = MaterialTheme.typography.titleMedium)
            Text(
                "Отмеченные приложения будут работать напрямую, в обход VPN.",
                color = BypassMuted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    // This banner appears only while the VPN is not idle. Once the caller passes vpnIdle as true
    // again, it disappears and the list controls enable.
    if (!vpnIdle) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    "Чтобы изменить список, сначала отключите VPN. " +
                        "После сохранения его можно снова включить на главном экране.",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium
                )
                OutlinedButton(
                    onClick = { scope.launch { onStop() } },
                    enabled = !busy,
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text("Отключить VPN")
                }
            }
        }
    }
    when {
        // Checked before apps == null because a failed load leaves apps null, and the error has to
        // replace the spinner.
        unavailable -> Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.55f)
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "Не удалось прочитать список приложений",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Попробуйте закрыть и снова открыть настройки.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.70f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        apps == null -> Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
            }
        }
        else -> {
            OutlinedTextField(
                value = query,
                onValueChange = { if (it.length <= 100) query = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
                leadingIcon = {
                    Icon(Icons.Filled.Search, contentDescription = null)
                },
                label = { Text("Поиск") },
                placeholder = { Text("Поиск приложения") }
            )
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.52f)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp, 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        "Приложения вне VPN",
                        style = MaterialTheme.typography.titleSmall
                    )
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                    ) {
                        // Counts every selected package, including saved ones that are no longer
                        // found among launchable apps.
                        Text(
                            selected.size.toString(),
                            modifier = Modifier.padding(12.dp, 5.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
            // Recomputed on each recomposition from the full list, so a change to the query or to
            // apps refilters right away.
            val visibleApps = apps.orEmpty().filter { matchesBypassApp(it.label, it.packageName, query) }
            if (visibleApps.isEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.40f)
                ) {
                    Text(
                        "Ничего не найдено",
                        modifier = Modifier.padding(18.dp),
                        color = BypassMuted
                    )
                }
            }
            for (app in visibleApps) {
                val isSelected = app.packageName in selected
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = if (isSelected) {
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.38f)
                    }
                ) {
                    // The whole row is the toggle target; the Checkbox inside only shows the
                    // state.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .toggleable(
                                value = isSelected,
                                enabled = vpnIdle && !busy,
                                role = Role.Checkbox,
                                onValueChange = {
                                    if (currentVpnIdle.value) {
                                        // Apps sharing a uid are routed together, so they are toggled together.
                                        val packages = if (app.uid == null) {
                                            // Only the entries added for missing saved packages
                                            // have a null uid.
                                            setOf(app.packageName)
                                        } else {
                                            // Every listed package with the tapped app's uid is
                                            // collected. For example, if two packages share uid
                                            // 10123, tapping either one selects or clears both.
                                            apps.orEmpty().filter { it.uid == app.uid }.map { it.packageName }.toSet()
                                        }
                                        // The direction follows the tapped row only. In a partly
                                        // selected uid group, tapping an unselected member adds
                                        // the whole group, and tapping a selected member removes
                                        // it.
                                        val next = if (isSelected) selected - packages else selected + packages
                                        // Only additions can pass the limit. With 127 selected,
                                        // adding a two-package group gives 129, so a notice is
                                        // shown and the selection stays as it was.
                                        if (next.size > 128) {
                                            onNotice("Можно выбрать не более 128 приложений.")
                                        } else {
                                            selected = next
                                        }
                                    }
                                }
                            )
                            .padding(14.dp, 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // onCheckedChange is null so that clicks reach the row's toggleable and
                        // are not consumed by the Checkbox.
                        Checkbox(
                            checked = isSelected,
                            onCheckedChange = null,
                            enabled = vpnIdle && !busy
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            Text(
                                app.label,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                app.packageName,
                                color = BypassMuted,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
            // Enabled only when the VPN is idle, nothing is running and the working set differs
            // from what was saved.
            Button(
                onClick = {
                    if (currentVpnIdle.value) {
                        // Set before launching so the button and list disable in the same frame as
                        // the tap.
                        busy = true
                        scope.launch {
                            try {
                                // The same captured set is both written and assigned to saved, so
                                // saved equals exactly what reached the store.
                                val next = selected
                                withContext(Dispatchers.IO) { store.save(next) }
                                // Runs only after the write returns. If the write fails, selected
                                // still differs from saved, so the button stays enabled for
                                // another try.
                                saved = next
                                onNotice("Исключения сохранены.")
                            } catch (exception: CancellationException) {
                                throw exception
                            } catch (error: Exception) {
                                onNotice("Не удалось сохранить исключения.")
                            } finally {
                                // Runs on success, failure and cancellation alike, so controls are
                                // never left disabled.
                                busy = false
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 54.dp),
                enabled = vpnIdle && !busy && selected != saved,
                shape = RoundedCornerShape(16.dp)
            ) {
                Text(if (busy) "Сохранение…" else "Сохранить исключения")
            }
            // Same comparison that enables Save and triggers the discard dialog.
            if (selected != saved) {
                Text(
                    "Есть несохранённые изменения.",
                    color = BypassMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
    // Only opens the confirmation dialog; nothing is cleared until the user confirms.
    OutlinedButton(
        onClick = { confirmReset = true },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp),
        enabled = vpnIdle && !busy,
        shape = RoundedCornerShape(16.dp)
    ) {
        Text("Сбросить список")
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.38f)
    ) {
        Text(
            "Изменения применяются при следующем подключении VPN.",
            modifier = Modifier.padding(16.dp),
            color = BypassMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Confirming calls onBack without saving, and the working selection is lost with the screen.
    if (confirmDiscard) {
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDiscard = false
                    onBack()
                }) { Text("Выйти") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDiscard = false }) { Text("Остаться") }
            },
            title = { Text("Выйти без сохранения?") },
            text = { Text("Отмеченные, но не сохранённые изменения будут потеряны.") }
        )
    }
    // Reset clears the stored set and the working set together, with no separate save step.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    if (currentVpnIdle.value) {
                        busy = true
                        scope.launch {
                            try {
                                // The list is rebuilt with an empty saved set, so entries for
                                // missing packages drop out and former selections no longer sort
                                // first.
                                val installed = withContext(Dispatchers.IO) {
                                    store.save(emptySet())
                                    bypassApps(context, emptySet())
                                }
                                // Local state changes only after both the write and the rescan
                                // succeed.
                                saved = emptySet()
                                selected = emptySet()
                                apps = installed
                                onNotice("Список исключений очищен.")
                            } catch (exception: CancellationException) {
                                throw exception
                            } catch (error: Exception) {
                                // A failure in either step replaces the list with the error panel
                                // instead of showing a notice.
                                unavailable = true
                            } finally {
                                // Clears busy on every outcome, matching the save path.
                                busy = false
                            }
                        }
                    }
                }) { Text("Сбросить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }) { Text("Отмена") }
            },
            title = { Text("Сбросить список?") },
            text = { Text("Все приложения будут убраны из исключений.") }
        )
    }
}
