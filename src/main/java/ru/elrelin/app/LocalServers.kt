/*
 * Shows the stored server profiles from a ProfileVault and lets the user select, switch, delete or
 * import them from an HTTPS subscription, or view per-server latency. LocalServers holds all UI
 * state: the list, the busy flag, the dialog inputs and the latency map. It passes those states to
 * private suspend helpers, which do vault work on Dispatchers.IO, reload the list through
 * readServers and clear busy in a finally block. Busy is set before each helper is launched, so
 * every action button disables at once. Changes to profiles need the VPN to be idle; switching is
 * the one exception, allowed while connected when canSwitchActive is true.
 */
package ru.elrelin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elrelin.app.data.subscription.SubscriptionUrlPolicy
import ru.elrelin.app.security.ProfileVault
import ru.elrelin.app.vpn.config.VlessParseResult
import ru.elrelin.app.vpn.config.VlessParser
import ru.elrelin.app.vpn.config.serverLabel
import ru.elrelin.app.vpn.latency.LatencyMonitor
import ru.elrelin.app.vpn.latency.LatencyResult
import ru.elrelin.app.vpn.latency.LatencyState

/**
 * Deletes one profile and then refreshes the shared list. The caller has already set busy to true,
 * and the finally block is what clears it again, on success, on failure or on cancellation.
 */
private suspend fun removeServerProfile(
    vault: ProfileVault,
    server: LocalServer,
    servers: MutableState<List<LocalServer>?>,
    busy: MutableState<Boolean>,
    onNotice: (String) -> Unit,
) {
    try {
        // The vault call runs on IO, and runCatching turns any exception into a failed Result, so
        // both outcomes reach the fold below instead of escaping the coroutine.
        val result = withContext(Dispatchers.IO) {
            runCatching { vault.remove(server.id) }
        }
        // Storage-type failures (argument, IO, security or crypto exceptions) get the "data
        // unchanged" notice and a fresh reload, so the list matches whatever the vault now holds;
        // a reload that fails too leaves the list as it was. Any other exception gets the second
        // notice and leaves the list as it was.
        result.fold(
            onSuccess = {
                servers.value = withContext(Dispatchers.IO) { readServers(vault) }
                onNotice("Профиль удалён")
            },
            onFailure = {
                val storage =
                    it is IllegalArgumentException ||
                        it is IOException ||
                        it is SecurityException ||
                        it is GeneralSecurityException
                onNotice(
                    if (storage) "Не удалось удалить профиль; данные не изменены."
                    else "Не удалось обновить список профилей. Данные не удалены.",
                )
                if (storage) withContext(Dispatchers.IO) { runCatching { readServers(vault) } }.onSuccess { servers.value = it }
            },
        )
    } finally {
        busy.value = false
    }
}

/**
 * Builds the UI rows from the vault catalog. A null catalog gives an empty list through orEmpty. A
 * stored URI that VlessParser does not accept throws IllegalStateException from error(), which
 * fails the whole read rather than silently dropping that profile. Each row's selected flag is
 * true only for the entry whose id equals the catalog's selectedId.
 */
internal fun readServers(vault: ProfileVault) = vault.loadCatalog()?.let { catalog ->
    catalog.entries.map { profile ->
        val config = (VlessParser.parse(profile.uri) as? VlessParseResult.Success)?.config
            ?: error("Unsupported stored profile")
        // The endpoint is built as host:port, for example host "a.example" and port 443 give
        // "a.example:443". The label comes from serverLabel and may equal the endpoint; the card
        // layout uses that comparison to avoid showing the same text twice.
        LocalServer(
            id = profile.id,
            endpoint = "${config.host}:${config.port}",
            label = config.serverLabel(),
            selected = profile.id == catalog.selectedId,
            fromSubscription = profile.fromSubscription,
        )
    }
}.orEmpty()

/**
 * The optional parameters switch between modes. showManagement true gives the add, import and
 * delete controls. showManagement false hides them and shows latency instead. refreshKey forces a
 * reload of the list when it changes, and openSubscriptionOnEntry opens the import dialog once the
 * first successful load has finished.
 */
@Composable
fun LocalServers(
    vault: ProfileVault,
    vpnIdle: Boolean,
    onAdd: () -> Unit,
    onImported: () -> Unit,
    onNotice: (String) -> Unit,
    canSwitchActive: Boolean = false,
    onSwitchActive: suspend (String) -> Boolean = { false },
    refreshKey: Any? = null,
    showManagement: Boolean = true,
    openSubscriptionOnEntry: Boolean = false,
) {
    val scope = rememberCoroutineScope()
    // Click handlers and coroutines read these wrappers instead of the raw parameters, so a lambda
    // built in an earlier composition still sees the latest idle state and the latest switch
    // callback.
    val currentVpnIdle = rememberUpdatedState(vpnIdle)
    val currentCanSwitchActive = rememberUpdatedState(canSwitchActive)
    val currentSwitchActive = rememberUpdatedState(onSwitchActive)
    // A null list means the vault has not been read yet. The UI shows loading text for it, and the
    // add and import buttons stay disabled until it is non-null.
    val servers = remember { mutableStateOf<List<LocalServer>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val unavailable = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf<LocalServer?>(null) }
    val subscriptionInput = remember { mutableStateOf<String?>(null) }
    val subscriptionError = remember { mutableStateOf(false) }
    val pendingSubscriptionEntry = remember { mutableStateOf(openSubscriptionOnEntry) }
    LaunchedEffect(servers.value, vpnIdle, unavailable.value) {
        // Opens the subscription input only after profiles have loaded successfully while the VPN is idle.
        if (
            pendingSubscriptionEntry.value &&
            servers.value != null &&
            !unavailable.value &&
            vpnIdle
        ) {
            // The pending flag is cleared first, so later reloads or idle changes do not reopen
            // the dialog after the user has closed it. Setting the input to an empty string,
            // rather than null, is what opens the subscription dialog.
            pendingSubscriptionEntry.value = false
            subscriptionInput.value = ""
        }
    }
    val context = LocalContext.current
    // When the context is not a LifecycleOwner, no observer is added and hostResumed stays false,
    // so latency is never measured.
    val lifecycleOwner = context as? LifecycleOwner
    val hostResumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true)
    }
    val latencies = remember { mutableStateOf<Map<String, LatencyResult>>(emptyMap()) }
    val latencyGeneration = remember { AtomicInteger(0) }
    // A list of ids is used as an effect key, and lists compare by content. A reload that returns
    // the same ids in the same order therefore does not restart the latency sweep.
    val measurableIds = servers.value.orEmpty().map { server -> server.id }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            hostResumed.value = lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true
        }
        lifecycleOwner?.lifecycle?.addObserver(observer)
        onDispose { lifecycleOwner?.lifecycle?.removeObserver(observer) }
    }
    // vpnIdle is a key only so that a change in connection state restarts the sweep; the body does
    // not otherwise read it.
    LaunchedEffect(measurableIds, hostResumed.value, showManagement, vpnIdle) {
        // Results of an older sweep are ignored once a newer one has started.
        val generation = latencyGeneration.incrementAndGet()
        // Runs before the early return below, so rows that were removed lose their results, and a
        // sweep that stopped half-way leaves no row marked Measuring.
        latencies.value = latencies.value
            .filterKeys { it in measurableIds }
            .mapValues { (_, value) ->
                if (value.state == LatencyState.Measuring) {
                    LatencyResult(state = LatencyState.Unavailable)
                } else {
                    value
                }
            }
        // Latency is measured only in the non-management view, only while the host is at least
        // RESUMED, and only when there is at least one profile. Otherwise the effect ends after
        // the cleanup above.
        if (!hostResumed.value || showManagement || measurableIds.isEmpty()) return@LaunchedEffect
        try {
            while (isActive) {
                // Each round starts with every row set to Measuring. A row changes only when its
                // own measurement returns, and a server without a result becomes Unavailable.
                latencies.value = measurableIds.associateWith {
                    LatencyResult(state = LatencyState.Measuring)
                }
                val monitor = LatencyMonitor(context.applicationContext)
                try {
                    // All servers are measured at the same time. coroutineScope waits for every
                    // async job, so the monitor is closed only after the last measurement has
                    // finished or has been cancelled.
                    coroutineScope {
                        measurableIds.map { id ->
                            async {
                                monitor.measure(listOf(id))
                                val result = monitor.results.value[id] ?: LatencyResult(state = LatencyState.Unavailable)
                                // Example: a sweep started as generation 3 is still waiting when
                                // the id list changes and generation 4 starts. Its late result
                                // sees a counter of 4, not 3, so it is dropped and does not
                                // overwrite the newer map.
                                if (latencyGeneration.get() == generation) {
                                    latencies.value = latencies.value + (id to result)
                                }
                            }
                        }.awaitAll()
                    }
                } finally {
                    monitor.close()
                }
                // Re-measure once a minute.
                delay(60_000)
            }
        } finally {
            // The cleanup runs only if no newer sweep has taken over. Otherwise the newer sweep
            // owns the map, and its own first step already cleared stale Measuring entries.
            if (latencyGeneration.get() == generation) {
                latencies.value = latencies.value.mapValues { (_, value) ->
                    if (value.state == LatencyState.Measuring) {
                        LatencyResult(state = LatencyState.Unavailable)
                    } else {
                        value
                    }
                }
            }
        }
    }
    // Re-reads the vault whenever the vault instance or refreshKey changes. Cancellation is
    // rethrown so that leaving composition does not mark the list unavailable. Any other failure,
    // including an unparsable stored profile, sets unavailable, and the UI then shows the
    // read-error text until a later read succeeds.
    LaunchedEffect(vault, refreshKey) {
        try {
            servers.value = withContext(Dispatchers.IO) { readServers(vault) }
            unavailable.value = false
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            unavailable.value = true
        }
    }
    // A non-null pendingDelete value shows the delete confirmation for that server. Every button
    // clears it first, so the dialog closes before the delete runs.
    pendingDelete.value?.let { server ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete.value = null
                        if (vpnIdle) {
                            // Set before launch so the buttons disable in this same frame.
                            // removeServerProfile clears it in its finally block.
                            busy.value = true
                            scope.launch {
                                removeServerProfile(vault, server, servers, busy, onNotice)
                            }
                        }
                    },
                ) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete.value = null }) { Text("Отмена") }
            },
            title = { Text("Удалить серверный профиль?") },
            text = {
                Text(
                    "Профиль ${server.endpoint} будет удалён только с этого устройства. " +
                    "Остальные ключи сохранятся. Если он выбран, следующим станет другой сохранённый профиль.",
                )
            },
        )
    }
    // A non-null input shows the import dialog. The string is the URL currently typed in the
    // field.
    subscriptionInput.value?.let { url ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) subscriptionInput.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (currentVpnIdle.value) {
                            busy.value = true
                            scope.launch {
                                // Arguments are given by position. The typed URL goes in as the
                                // string parameter, and the dialog's own input state is passed
                                // last so the helper can close the dialog on success.
                                importSubscription(onImported, onNotice, url, currentVpnIdle, vault, servers, busy, subscriptionError, subscriptionInput)
                            }
                        }
                    },
                    enabled = !busy.value && vpnIdle && SubscriptionUrlPolicy.parse(url) != null,
                ) { Text(if (busy.value) "Загрузка…" else "Запросить и сохранить") }
            },
            dismissButton = {
                TextButton(
                    onClick = { subscriptionInput.value = null },
                    enabled = !busy.value,
                ) { Text("Отмена") }
            },
            title = { Text("Загрузить серверную подписку?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Приложение один раз запросит указанный HTTPS-адрес. Он может содержать секретный " +
                        "токен и будет сохранён в зашифрованном каталоге на устройстве. Существующие " +
                        "локальные ключи сохранятся; прежние профили подписки заменятся. Автообновления нет.",
                    )
                    OutlinedTextField(
                        value = url,
                        onValueChange = {
                            if (it.length <= 8192) {
                                subscriptionInput.value = it
                                subscriptionError.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        label = { Text("https://example.com/секретный/token") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                    // Only the host is shown in plain text. The field itself is masked, because
                    // the dialog text warns that the URL may contain a secret token.
                    SubscriptionUrlPolicy.parse(url)?.let { Text("Будет запрошен хост: ${it.host()}") }
                    if (subscriptionError.value) {
                        Text(
                            "Не удалось импортировать подписку. Проверьте ссылку, сеть и формат профилей; " +
                            "прежние данные сохранены.",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
        )
    }
    val serverList = servers.value
    // The read error takes priority over every other state, so a failed read never shows the
    // loading text or an empty list.
    when {
        unavailable.value -> Text("Не удалось прочитать профили. Данные не удалены.")
        serverList == null -> Text("Загрузка профилей…")
        serverList.isEmpty() -> Text(
            "Локальных профилей пока нет. Добавьте ключ или импортируйте свою HTTPS-подписку.",
        )
        else -> {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Ваши серверы", modifier = Modifier.weight(1f))
                // The response-time column header appears only in the latency view. Its semantics
                // description gives screen readers a fuller explanation than the short visible
                // text.
                if (!showManagement) {
                    Text(
                        "Отклик",
                        modifier = Modifier.semantics {
                            contentDescription = "Время HTTPS-ответа через каждый сервер после установки соединения, не ICMP-пинг"
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            if (!showManagement) {
                Text(
                    "Время HTTPS-ответа через сервер без установки соединения.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            serverList.forEach { server ->
                Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
                    Row(
                        Modifier.padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The flag is looked up from the label and is shown only when
                                // locationFlag returns one, with its country used as the
                                // accessibility text.
                                locationFlag(server.label)?.let { flag ->
                                    Text(
                                        flag.symbol,
                                        modifier = Modifier.semantics {
                                            contentDescription = "Флаг ${flag.country}"
                                        },
                                        style = MaterialTheme.typography.titleLarge,
                                    )
                                }
                                Text(
                                    server.label,
                                    modifier = Modifier.weight(1f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                if (!showManagement) {
                                    val latency = latencies.value[server.id]
                                    // The value is tinted with the primary colour only for an
                                    // Available result with a positive ms value. Missing, zero or
                                    // unavailable results use the muted colour.
                                    Text(
                                        text = latencyText(latency),
                                        color = if (
                                            latency?.state == LatencyState.Available &&
                                            latency.ms != null &&
                                            latency.ms > 0
                                        ) {
                                            MaterialTheme.colorScheme.primary
                                        } else {
                                            MaterialTheme.colorScheme.onSurfaceVariant
                                        },
                                        modifier = Modifier.semantics { contentDescription = latencyDescription(latency) },
                                        softWrap = false,
                                        maxLines = 1,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            // The endpoint line appears only in management mode, and only when the
                            // label differs from it, so the same text is not shown twice.
                            if (showManagement && server.label != server.endpoint) {
                                Text(server.endpoint, style = MaterialTheme.typography.bodySmall)
                            }
                            // Selected takes priority over origin, so a selected profile from a
                            // subscription reads as selected.
                            Text(
                                when {
                                    server.selected -> "Выбран"
                                    server.fromSubscription -> "Профиль подписки"
                                    else -> "Локальный профиль"
                                },
                            )
                        }
                        Column(verticalArrangement = Arrangement.Top) {
                            // The selected server has no switch button. The button's enabled state
                            // uses the current parameters, while the click rechecks the
                            // updated-state wrappers, so a stale lambda cannot start a switch the
                            // current state forbids.
                            if (!server.selected) {
                                TextButton(
                                    onClick = {
                                        if (currentVpnIdle.value || currentCanSwitchActive.value) {
                                            busy.value = true
                                            scope.launch {
                                                switchToServer(server, onNotice, currentVpnIdle, vault, servers, currentSwitchActive, busy)
                                            }
                                        }
                                    },
                                    enabled = (vpnIdle || canSwitchActive) && !busy.value,
                                ) { Text(if (canSwitchActive) "Переключиться" else "Выбрать") }
                            }
                            // Deletion is offered only in management mode, only for profiles not
                            // from a subscription, and only when more than one profile exists. The
                            // hint further below points to settings for the last remaining
                            // profile.
                            if (showManagement && !server.fromSubscription && serverList.size > 1) {
                                TextButton(
                                    onClick = { pendingDelete.value = server },
                                    enabled = vpnIdle && !busy.value,
                                ) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
                            }
                        }
                    }
                }
            }
        }
    }
    // Adding and importing both need an idle VPN, no running action and a successfully loaded
    // list.
    if (showManagement) {
        OutlinedButton(
            onClick = onAdd,
            modifier = Modifier.fillMaxWidth(),
            enabled = vpnIdle && !busy.value && !unavailable.value && serverList != null,
        ) { Text("Добавить сервер") }
        OutlinedButton(
            onClick = { subscriptionInput.value = ""; subscriptionError.value = false },
            modifier = Modifier.fillMaxWidth(),
            enabled = vpnIdle && !busy.value && !unavailable.value && serverList != null,
        ) { Text("Импорт HTTPS-подписки") }
        if (!vpnIdle) {
            Text(
                "Импорт и удаление профилей доступны после отключения VPN.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (serverList != null && serverList.size == 1) {
            Text(
                "Последний профиль можно удалить в настройках вместе с ключом шифрования.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    if (!vpnIdle && canSwitchActive) {
        Text(
            "Выберите другую локацию — приложение переподключится автоматически.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Switches the selection in one of two ways. While idle, vault.select runs on IO and counts as
 * success if it does not throw. While connected, the outcome is the Boolean returned by the
 * current switch callback, and any exception counts as false. The list is re-read after both
 * success and failure, so the selected mark always follows the vault.
 */
private suspend fun switchToServer(
    server: LocalServer,
    onNotice: (String) -> Unit,
    currentVpnIdle: State<Boolean>,
    vault: ProfileVault,
    servers: MutableState<List<LocalServer>?>,
    currentSwitchActive: State<suspend (String) -> Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        // The idle state is read at the time the coroutine runs, not when the button was tapped,
        // so the path taken matches the connection state at that moment.
        val switched = if (currentVpnIdle.value) {
            runCatching { withContext(Dispatchers.IO) { vault.select(server.id) } }.isSuccess
        } else {
            runCatching { currentSwitchActive.value(server.id) }.getOrDefault(false)
        }
        if (switched) {
            servers.value = withContext(Dispatchers.IO) { readServers(vault) }
            onNotice("Переключение на ${server.label}…")
        } else {
            onNotice("Не удалось переключить сервер. Предыдущее соединение продолжает работать.")
            servers.value = withContext(Dispatchers.IO) { readServers(vault) }
        }
    } finally {
        busy.value = false
    }
}

/**
 * Runs the download and import through SubscriptionDownloader. The string parameter is the URL to
 * fetch. The MutableState<String?> parameter is the dialog's input state, and setting it to null
 * closes the dialog on success. On failure the dialog stays open with its error text, and busy is
 * always cleared.
 */
private suspend fun importSubscription(
    onImported: () -> Unit,
    onNotice: (String) -> Unit,
    url: String,
    currentVpnIdle: State<Boolean>,
    vault: ProfileVault,
    servers: MutableState<List<LocalServer>?>,
    busy: MutableState<Boolean>,
    subscriptionError: MutableState<Boolean>,
    subscriptionInput: MutableState<String?>,
) {
    try {
        // The callback runs on IO and returns true when the VPN is idle, or when the catalog has
        // no selected profile or no catalog exists at all.
        val result = SubscriptionDownloader.importSubscription(vault, url) {
            withContext(Dispatchers.IO) {
                currentVpnIdle.value || vault.loadCatalog()?.selectedId == null
            }
        }
        // The downloader's result replaces the list directly, so the list is not read again from
        // the vault here.
        servers.value = result
        subscriptionInput.value = null
        subscriptionError.value = false
        onNotice("Профили подписки сохранены. Выберите сервер для подключения.")
        onImported()
    } catch (error: CancellationException) {
        throw error
    } catch (_: SubscriptionImportRejected) {
        subscriptionError.value = true
        onNotice("Подписка не сохранена: профили можно заменить, только пока VPN отключён.")
    } catch (_: Exception) {
        // The notice never includes the subscription URL, its token or the response.
        subscriptionError.value = true
        onNotice("Не удалось обновить профили; прежние данные сохранены.")
    } finally {
        busy.value = false
    }
}
