/*
 * Provides the fixed Russian texts of a dialog that asks before checking the exit IP through the
 * VPN: a title, a consent body, and cancel and check button labels. The body describes how the
 * check behaves; these lambdas only show that description and hold no state.
 */
package ru.elrelin.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Singleton lambda 'composableLambda' cached by the Compose compiler to avoid
 * recreating the lambda instance on every recomposition.
 */
internal object ComposableSingletonsVpnNetworkDiagnostics {
    /**
     * Singleton lambda 'composableLambda' cached by the Compose compiler to avoid
     * recreating the lambda instance on every recomposition.
     */
    internal val consentText: @Composable () -> Unit = @Composable {
        // Consent text: two HTTPS requests to api.ipify.org and api6.ipify.org go only over the
        // current VPN network, the service sees the VPN exit IP, and no keys, tokens or addresses
        // are kept. The VPN stays on, requests never fall back to the plain network, and no full
        // DNS test runs; "\n\n" splits this into two paragraphs.
        Text(
            "Будут выполнены два HTTPS-запроса к api.ipify.org и api6.ipify.org строго через текущую VPN-сеть. Сервис ipify увидит IP выхода VPN. Ключи и токены не отправляются, адреса не сохраняются в отчёт или логи.\n\nVPN не отключается. При потере VPN запросы не переключаются на обычную сеть. Полный DNS-тест не выполняется.",
        )
    }

    /**
     * Singleton lambda 'composableLambda' cached by the Compose compiler to avoid
     * recreating the lambda instance on every recomposition.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        // Same cancel text as the connection dialog, but kept as its own lambda here.
        Text("Отмена")
    }

    /**
     * Singleton lambda 'composableLambda' cached by the Compose compiler to avoid
     * recreating the lambda instance on every recomposition.
     */
    internal val consentTitle: @Composable () -> Unit = @Composable {
        // Title asking whether to check the IP through the VPN.
        Text("Проверить IP через VPN?")
    }

    /**
     * Singleton lambda 'composableLambda' cached by the Compose compiler to avoid
     * recreating the lambda instance on every recomposition.
     */
    internal val checkLabel: @Composable RowScope.() -> Unit = @Composable {
        // Label for the button that confirms the check.
        Text("Проверить")
    }
}
