/*
 * Renders the VPN control panel from the status flow of a shared AndroidVpnEngine: a phase label,
 * traffic figures, a large circular toggle button and a failure message. Connecting goes through
 * several steps in order. First a confirmation dialog, then, on API 33 and above, a notification
 * permission request if it is still missing, then the system VpnService consent, and only after
 * that engine.start. Each step passes on to the next whatever the notification permission result.
 * Stopping calls engine.stop directly. A private helper supplies the session time shown on the
 * button.
 */
package ru.elrelin.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.elrelin.app.vpn.engine.AndroidVpnEngine
import ru.elrelin.app.vpn.engine.VpnFailure
import ru.elrelin.app.vpn.engine.VpnPhase
import ru.elrelin.app.vpn.engine.VpnSessionClock
import ru.elrelin.app.vpn.engine.VpnStartRequest
import ru.elrelin.app.vpn.engine.VpnTrafficFormat

@Composable
fun VpnConnectionControls(profilePresent: Boolean, onNotice: (String) -> Unit) {
    val context = LocalContext.current
    // remember keeps one engine reference across recompositions, so the status collection and the
    // effects below are not restarted on every redraw.
    val engine = remember { AndroidVpnEngine.get(context) }
    val status by engine.status.collectAsState()
    val scope = rememberCoroutineScope()
    // Decides whether the confirmation dialog is shown. Confirm, cancel and outside dismissal all
    // reset it to false.
    var approvingConnect by remember { mutableStateOf(false) }
    // Keyed on the engine, so this runs once when the control enters composition and again only if
    // a different engine instance is obtained.
    LaunchedEffect(engine) { engine.observeExisting() }
    // Receives the result of the system VPN consent screen. Only RESULT_OK starts the engine with
    // the "local" request. Any other code, including the user backing out, shows a notice, and
    // nothing is started.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) scope.launch { engine.start(VpnStartRequest("local")) }
        else onNotice("Разрешение VPN не предоставлено. Подключение не запускалось.")
    }
    // The granted flag is ignored: refusing notifications still continues to VPN consent, so the
    // refusal never blocks connecting.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        prepareVpn(context, scope, launcher, engine)
    }
    // The permission is requested only on SDK 33 and above, where POST_NOTIFICATIONS is a runtime
    // permission, and only if it is not already granted. Otherwise the flow goes straight to VPN
    // consent.
    if (approvingConnect) AlertDialog(
        onDismissRequest = { approvingConnect = false },
        confirmButton = { TextButton(onClick = {
            approvingConnect = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            else prepareVpn(context, scope, launcher, engine)
        }) { Text("Подключить") } },
        dismissButton = { TextButton(onClick = { approvingConnect = false }) { Text("Отмена") } },
        title = { Text("Подключить Android VPN?") },
        text = { Text("Android покажет системное подтверждение. VPN-туннель и защищённая цепочка серверов будут включены только после настоящей tun2socks-готовности, прежде чем приложение назовёт соединение активным.") }
    )
    // Every phase in which a session is starting or running counts as active. In these phases the
    // button stops the session, so a tap during CONNECTING cancels the attempt.
    val active = status.phase in listOf(VpnPhase.TUNNEL_STARTED_UNVERIFIED, VpnPhase.CONNECTED, VpnPhase.CONNECTING, VpnPhase.RECONNECTING)
    val disconnecting = status.phase == VpnPhase.DISCONNECTING
    // loading is a subset of active. It drives the spinner and the cancel label.
    val loading = status.phase == VpnPhase.CONNECTING || status.phase == VpnPhase.RECONNECTING
    // The when has no else branch, so any new VpnPhase value stops this expression from compiling
    // until it gets a label.
    val state = when (status.phase) {
        VpnPhase.DISCONNECTED -> "Отключено"
        VpnPhase.CONNECTING -> "Запуск туннеля…"
        VpnPhase.TUNNEL_STARTED_UNVERIFIED -> "Туннель запущен"
        VpnPhase.CONNECTED -> "Подключено"
        VpnPhase.RECONNECTING -> "Переподключение…"
        VpnPhase.DISCONNECTING -> "Отключение…"
        VpnPhase.ERROR -> "Ошибка подключения"
    }
    // Includes the unverified tunnel phase, so the timer and traffic are already shown before
    // connectivity is confirmed.
    val connected = status.phase == VpnPhase.TUNNEL_STARTED_UNVERIFIED || status.phase == VpnPhase.CONNECTED
    // startedAt is passed only while connected. Passing null stops the ticker.
    val sessionElapsed = rememberSessionElapsed(status.connectedAtElapsedMillis.takeIf { connected })
    val time = VpnSessionClock.format(sessionElapsed)
    val buttonColor by animateColorAsState(if (connected) Color(0xFF1565D8) else MaterialTheme.colorScheme.surfaceVariant, label = "VPN button color")
    val ringColor by animateColorAsState(if (connected) Color(0xFF1565D8) else MaterialTheme.colorScheme.primary.copy(alpha = .4f), label = "VPN ring color")
    Text(state, style = MaterialTheme.typography.titleLarge)
    if (connected) {
        // rates is called even when statistics is null, while totals below needs a non-null value.
        Text(VpnTrafficFormat.rates(status.statistics), style = MaterialTheme.typography.bodyLarge)
        status.statistics?.let { Text(VpnTrafficFormat.totals(it), style = MaterialTheme.typography.bodyMedium) }
    }
    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        // The 228 dp ring around the 184 dp button leaves a 22 dp gap on each side.
        Box(Modifier.size(228.dp).border(if (connected) 2.dp else 1.dp, ringColor, CircleShape), contentAlignment = Alignment.Center) {
            FilledTonalButton(
                onClick = {
                    when {
                        // active is checked first, so a session can still be stopped when no
                        // profile is present.
                        active -> scope.launch { engine.stop() }
                        // Without a profile only a notice appears, and the dialog never opens.
                        !profilePresent -> onNotice("Сначала импортируйте собственный VLESS-ключ.")
                        else -> approvingConnect = true
                    }
                },
                modifier = Modifier.size(184.dp),
                enabled = !disconnecting,
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor, contentColor = if (connected) Color.White else MaterialTheme.colorScheme.primary),
                contentPadding = PaddingValues(12.dp)
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The spinner replaces the power icon in both transitional directions,
                    // starting and stopping.
                    if (disconnecting || loading) CircularProgressIndicator(Modifier.size(42.dp))
                    else Icon(Icons.Outlined.PowerSettingsNew, null, Modifier.size(if (connected) 34.dp else 46.dp))
                    if (connected) Text(time, Modifier.semantics { contentDescription = "Время туннеля $time" }, fontFamily = FontFamily.Monospace, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
                    // loading must be checked before active, because the loading phases also count
                    // as active and would otherwise show "Отключить".
                    Text(when {
                        loading -> "Отменить"
                        active -> "Отключить"
                        disconnecting -> "Подождите"
                        else -> "Подключить"
                    })
                }
            }
        }
    }
    // The failure text is shown whenever the status carries a failure, whatever the current phase.
    status.failure?.let { failure ->
        val text = when (failure) {
            VpnFailure.PERMISSION_REQUIRED -> "Требуется системное разрешение VPN."
            VpnFailure.NO_PROFILE -> "Сохранённый профиль не найден."
            VpnFailure.INVALID_PROFILE -> "Сохранённый профиль не поддерживается."
            VpnFailure.NO_UNDERLYING_NETWORK -> "Исходная сеть недоступна или потеряна. Подключитесь к сети и включите VPN заново."
            VpnFailure.NATIVE_UNAVAILABLE -> "Процесс движка завершился или библиотека недоступна."
            VpnFailure.SOCKET_PROTECTION_FAILED -> "Не удалось защитить исходящий сокет от зацикливания."
            VpnFailure.TUN_FAILED -> "Не удалось создать TUN-интерфейс."
            VpnFailure.START_FAILED -> "Не удалось запустить VPN. Ключ и сетевые параметры требуют проверки."
            VpnFailure.CONNECTIVITY_NOT_VERIFIED -> "Работа интернета через туннель не подтверждена."
            VpnFailure.STOP_FAILED -> "Ошибка остановки. Выделенный процесс завершён для очистки ресурсов."
            VpnFailure.PERMISSION_REVOKED -> "Системное VPN-разрешение отозвано."
        }
        Text(text, color = MaterialTheme.colorScheme.error)
    }
}

/**
 * VpnService.prepare returns null when the app already holds VPN consent, so the engine starts at
 * once. Otherwise the returned intent opens the system dialog, and the launcher callback continues
 * the flow.
 */
private fun prepareVpn(
    context: Context,
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    engine: AndroidVpnEngine
) {
    val consentIntent = VpnService.prepare(context)
    if (consentIntent == null) scope.launch { engine.start(VpnStartRequest("local")) }
    else launcher.launch(consentIntent)
}

// Ticks once per second while a session is running and the host is at least STARTED.
@Composable
private fun rememberSessionElapsed(startedAt: Long?): Long? {
    // If the context is not a LifecycleOwner, foreground stays true and the clock ticks regardless
    // of visibility.
    val lifecycleOwner = LocalContext.current as? LifecycleOwner
    val foreground = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) ?: true)
    }
    // Every lifecycle event recomputes foreground from the current state. The observer is removed
    // on dispose or when the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            foreground.value = lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) ?: true
        }
        lifecycleOwner?.lifecycle?.addObserver(observer)
        onDispose { lifecycleOwner?.lifecycle?.removeObserver(observer) }
    }
    // Reset whenever startedAt changes, so a new session never starts from a stale timestamp.
    val now = remember(startedAt) { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Keyed on both inputs. Going to the background cancels the loop, and returning restarts it
    // with an immediate refresh. For example, if the app is backgrounded at 10 s of session time
    // and resumed 60 s later, the display jumps straight to 70 s instead of continuing from 10 s.
    LaunchedEffect(startedAt, foreground.value) {
        if (startedAt == null || !foreground.value) return@LaunchedEffect
        while (isActive) {
            now.longValue = SystemClock.elapsedRealtime()
            delay(1_000)
        }
    }
    // startedAt may be null here; the result is whatever VpnSessionClock.elapsedMillis returns for
    // that case.
    return VpnSessionClock.elapsedMillis(startedAt, now.longValue)
}
