/*
 * Provides the fixed Russian texts of a confirmation dialog shown before the VPN is turned on: a
 * question title, a body on routing and DNS, and cancel and continue button labels. No click
 * handling or state lives here, so what each button does is decided where these lambdas are passed
 * in.
 */
package ru.elrelin.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Singleton lambda 'composableLambda' cached by the Compose compiler to avoid
 * recreating the lambda instance on every recomposition.
 */
internal object ComposableSingletonsVpnConnectionControls {
    /**
     * Singleton lambda 'composableLambda' cached by the Compose compiler to avoid
     * recreating the lambda instance on every recomposition.
     */
    internal val confirmText: @Composable () -> Unit = @Composable {
        Text("Трафик IPv4 и IPv6 пойдёт через выбранный сервер. Используйте ключ от доверенного поставщика. DNS — 1.1.1.1 через туннель; адрес самого сервера определяется через прямой DNS 1.1.1.1:53. При остановке VPN приложение не блокирует интернет вне туннеля.")
    }

    /**
     * Singleton lambda 'composableLambda' cached by the Compose compiler to avoid
     * recreating the lambda instance on every recomposition.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        // Cancel label, taking RowScope to sit inside a button.
        Text("Отмена")
    }

    /**
     * Singleton lambda 'composableLambda' cached by the Compose compiler to avoid
     * recreating the lambda instance on every recomposition.
     */
    internal val confirmTitle: @Composable () -> Unit = @Composable {
        // Title asking whether to turn on the VPN.
        Text("Включить VPN-DESHI?")
    }

    /**
     * Singleton lambda 'composableLambda' cached by the Compose compiler to avoid
     * recreating the lambda instance on every recomposition.
     */
    internal val continueLabel: @Composable RowScope.() -> Unit = @Composable {
        // Continue label for the confirming button.
        Text("Продолжить")
    }
}
