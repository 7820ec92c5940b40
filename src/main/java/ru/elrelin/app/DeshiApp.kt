/*
 * The app's shell. DeshiApp holds the profile vault, the VPN engine and its status, whether a
 * usable profile is stored, a refresh key for the server list and the notice that every screen
 * reports through onNotice. It shows one place at a time in a scrolling column: home, «Серверы»,
 * «Настройки» and «Поддержка» as tabs of a bottom bar, and the key screen, the subscription entry,
 * the apps outside the VPN, about and the privacy policy as sub-screens. Places open onto a stack
 * that the «Назад» button and the system back pop. While no profile is stored, the home screen
 * shows, under the VPN control, the ways to get one: on into the app, the bot or the key screen.
 */
package ru.elrelin.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elrelin.app.security.ProfileVault
import ru.elrelin.app.vpn.config.VlessParseResult
import ru.elrelin.app.vpn.config.VlessParser
import ru.elrelin.app.vpn.engine.AndroidVpnEngine
import ru.elrelin.app.vpn.engine.ServerSwitchPolicy
import ru.elrelin.app.vpn.engine.VpnPhase

/** The Telegram bot every bot button opens. A placeholder: set the real bot's link here. */
internal const val TELEGRAM_BOT_URL = "https://t.me/your_bot"

/** The developer and the contact address that the privacy policy names. */
private const val DEVELOPER = "Иванов Пётр Сергеевич"
private const val CONTACT_EMAIL = "privacy@developer.example"

/** The places of the shell; those with a tab label are reached from the bottom bar. */
private enum class Place(val tabLabel: String? = null) {
    HOME("Главная"), SERVERS("Серверы"), SETTINGS("Настройки"), SUPPORT("Поддержка"),
    SUBSCRIPTION, KEY, BYPASS, ABOUT, POLICY,
}

/**
 * Joins the screens. Profile changes (a saved key, an imported subscription) bump the refresh key,
 * which re-reads the server list and re-checks the stored profile off the main thread; a failed
 * check counts as unavailable storage. The lists also re-read when the engine reports another
 * active profile, and a deletion brings back the ways to add one.
 */
@Composable
fun DeshiApp() {
    val context = LocalContext.current
    val vault = remember { ProfileVault.get(context) }
    val engine = remember { AndroidVpnEngine.get(context) }
    val status by engine.status.collectAsState()
    val vpnIdle = status.phase == VpnPhase.DISCONNECTED || status.phase == VpnPhase.ERROR
    val canSwitch = ServerSwitchPolicy.canRequest(status.phase)
    val scope = rememberCoroutineScope()
    val profilePresent = remember { mutableStateOf(false) }
    val storageUnavailable = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf(false) }
    var checked by remember { mutableStateOf(false) }
    var refresh by remember { mutableIntStateOf(0) }
    var introDone by rememberSaveable { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val onNotice: (String) -> Unit = remember { { notice.value = it } }
    // The last entry is the place on screen; an empty stack is home.
    val stack = remember { mutableStateListOf<Place>() }
    val place = stack.lastOrNull() ?: Place.HOME
    val back: () -> Unit = { stack.removeLastOrNull() }
    LaunchedEffect(vault, refresh) {
        try {
            profilePresent.value = withContext(Dispatchers.IO) { isStoredProfileSupported(vault) }
            storageUnavailable.value = false
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            profilePresent.value = false
            storageUnavailable.value = true
        }
        checked = true
    }
    // A missing handler for the link becomes a notice instead of a crash.
    fun openExternal(intent: Intent, failure: String) {
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            onNotice(failure)
        }
    }
    fun openBot() = openExternal(
        Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_BOT_URL)),
        "Не найдено приложение, чтобы открыть Telegram-бота.",
    )
    val intro = place == Place.HOME && checked && !profilePresent.value && !storageUnavailable.value && !introDone
    // AppBypassSettings handles the system back itself, so leaving it can ask about unsaved changes.
    BackHandler(enabled = stack.isNotEmpty() && place != Place.BYPASS, onBack = back)
    Scaffold(
        bottomBar = {
            if (place.tabLabel != null && checked) NavigationBar {
                Place.entries.filter { it.tabLabel != null }.forEach { tab ->
                    NavigationBarItem(
                        selected = place == tab,
                        onClick = { stack.clear(); if (tab != Place.HOME) stack.add(tab) },
                        icon = {
                            Icon(
                                when (tab) {
                                    Place.HOME -> Icons.Outlined.Home
                                    Place.SERVERS -> Icons.Outlined.Dns
                                    Place.SETTINGS -> Icons.Outlined.Settings
                                    else -> Icons.Outlined.SupportAgent
                                },
                                contentDescription = null,
                            )
                        },
                        label = { Text(tab.tabLabel.orEmpty()) },
                    )
                }
            }
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (place != Place.HOME && place != Place.BYPASS) {
                OutlinedButton(onClick = back, content = ComposableSingletons.backLabel)
            }
            when (place) {
                Place.HOME -> if (checked) {
                    if (storageUnavailable.value) {
                        Text(
                            "Сохранённый профиль недоступен. Добавьте ключ заново или удалите локальные профили в настройках.",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    VpnConnectionControls(profilePresent.value, onNotice)
                    if (intro) {
                        Text("VPN-DESHI", style = MaterialTheme.typography.headlineMedium)
                        Text("Для подключения нужен собственный VLESS-ключ. Получите его в Telegram-боте или добавьте ключ, который у вас уже есть.")
                        Button(onClick = { introDone = true }, Modifier.fillMaxWidth(), content = ComposableSingletons.openAppLabel)
                        OutlinedButton(onClick = ::openBot, Modifier.fillMaxWidth(), content = ComposableSingletons.introBotLabel)
                        OutlinedButton(onClick = { stack.add(Place.KEY) }, Modifier.fillMaxWidth(), content = ComposableSingletons.haveKeyLabel)
                    } else {
                        if (profilePresent.value) {
                            LocalServers(
                                vault, vpnIdle, onAdd = { stack.add(Place.KEY) }, onImported = { refresh++ }, onNotice,
                                canSwitchActive = canSwitch, onSwitchActive = { switchServerFromHome(engine, it) },
                                refreshKey = refresh to status.activeProfileId, showManagement = false,
                            )
                        }
                        OutlinedButton(onClick = ::openBot, Modifier.fillMaxWidth(), content = ComposableSingletons.homeBotLabel)
                        OutlinedButton(onClick = { stack.add(Place.SUBSCRIPTION) }, Modifier.fillMaxWidth(), content = ComposableSingletons.activateSubscriptionLabel)
                        OutlinedButton(onClick = { stack.add(Place.SERVERS) }, Modifier.fillMaxWidth(), content = ComposableSingletons.manageProfilesLabel)
                    }
                }
                // The entry through «Активировать подписку» opens the import dialog once; adding a
                // key from it returns to the plain list, so the dialog does not open again.
                Place.SERVERS, Place.SUBSCRIPTION -> LocalServers(
                    vault, vpnIdle,
                    onAdd = { stack.removeLastOrNull(); stack.addAll(listOf(Place.SERVERS, Place.KEY)) },
                    onImported = { refresh++ }, onNotice,
                    canSwitchActive = canSwitch, onSwitchActive = { switchServerFromServers(engine, it) },
                    refreshKey = refresh to status.activeProfileId, openSubscriptionOnEntry = place == Place.SUBSCRIPTION,
                )
                Place.KEY -> LocalKeyImport(
                    vault,
                    validate = { key ->
                        when (val parsed = VlessParser.parse(key)) {
                            is VlessParseResult.Success -> null
                            is VlessParseResult.Rejected -> parsed.reason
                        }
                    },
                    onSaved = { refresh++; introDone = true },
                )
                Place.SETTINGS -> {
                    OutlinedButton(onClick = ::openBot, Modifier.fillMaxWidth(), content = ComposableSingletons.settingsBotLabel)
                    OutlinedButton(onClick = { stack.add(Place.BYPASS) }, Modifier.fillMaxWidth(), content = ComposableSingletons.bypassSettingsLabel)
                    OutlinedButton(
                        onClick = { confirmDelete = true },
                        Modifier.fillMaxWidth(),
                        enabled = vpnIdle && !deleting.value,
                        content = ComposableSingletons.deleteAllProfilesLabel,
                    )
                    if (!vpnIdle) Text("Удаление доступно после отключения VPN.", style = MaterialTheme.typography.bodySmall)
                    OutlinedButton(onClick = { stack.add(Place.ABOUT) }, Modifier.fillMaxWidth(), content = ComposableSingletons.aboutLabel)
                    OutlinedButton(onClick = { stack.add(Place.POLICY) }, Modifier.fillMaxWidth(), content = ComposableSingletons.settingsPolicyLabel)
                }
                Place.BYPASS -> AppBypassSettings(vpnIdle, onStop = { stopEngine(engine) }, onBack = back, onNotice)
                Place.SUPPORT -> {
                    VpnNetworkDiagnostics()
                    NativeCoreDiagnostics()
                    OutlinedButton(onClick = { stack.add(Place.POLICY) }, Modifier.fillMaxWidth(), content = ComposableSingletons.supportPolicyLabel)
                    OutlinedButton(
                        onClick = {
                            openExternal(
                                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$CONTACT_EMAIL")),
                                "Не найдено почтовое приложение. Адрес разработчика: $CONTACT_EMAIL",
                            )
                        },
                        Modifier.fillMaxWidth(),
                        content = ComposableSingletons.writeDeveloperLabel,
                    )
                    OutlinedButton(onClick = { stack.add(Place.ABOUT) }, Modifier.fillMaxWidth(), content = ComposableSingletons.aboutDeveloperLabel)
                }
                Place.ABOUT -> {
                    Text("VPN-DESHI", style = MaterialTheme.typography.headlineMedium)
                    Text("Android-клиент для подключения к выбранному вами VPN-серверу по VLESS.")
                    Text("Разработчик: $DEVELOPER")
                    Text("Контакт: $CONTACT_EMAIL")
                    OutlinedButton(onClick = ::openBot, Modifier.fillMaxWidth(), content = ComposableSingletons.mainBotLabel)
                }
                Place.POLICY -> ComposableSingletonsPrivacyPolicyKt.content()
            }
        }
    }
    // Deleting needs an idle VPN, checked again when the deletion is confirmed.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        confirmButton = {
            TextButton(onClick = {
                confirmDelete = false
                if (vpnIdle) {
                    deleting.value = true
                    scope.launch { deleteLocalProfile(vault, profilePresent, storageUnavailable, notice, deleting); introDone = false }
                }
            }, content = ComposableSingletons.deleteLabel)
        },
        dismissButton = { TextButton(onClick = { confirmDelete = false }, content = ComposableSingletons.cancelLabel) },
        title = ComposableSingletons.deleteAllProfilesTitle,
        text = ComposableSingletons.deleteAllProfilesText,
    )
    notice.value?.let { message ->
        AlertDialog(
            onDismissRequest = { notice.value = null },
            confirmButton = { TextButton(onClick = { notice.value = null }, content = ComposableSingletons.noticeOkLabel) },
            title = ComposableSingletons.noticeTitle,
            text = { Text(message) },
        )
    }
}
