/*
 * Supplies three fixed Russian UI labels as shared composable lambdas: a close action, a
 * components heading and a licenses-and-sources action. Each one only emits a single Text and
 * keeps no state.
 */
package ru.elrelin.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Singleton lambda 'composableLambda' cached by the Compose compiler to avoid
 * recreating the lambda instance on every recomposition.
 */
internal object ComposableSingletonsNativeCoreDiagnostics {
    /**
     * Singleton lambda 'composableLambda' cached by the Compose compiler to avoid
     * recreating the lambda instance on every recomposition.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = @Composable {
        // Renders "Закрыть" (Close); the RowScope receiver matches the content slot of a Material3
        // button, so the text is laid out inside the button's row.
        Text("Закрыть")
    }

    /**
     * Singleton lambda 'composableLambda' cached by the Compose compiler to avoid
     * recreating the lambda instance on every recomposition.
     */
    internal val componentsTitle: @Composable () -> Unit = @Composable {
        // A heading with no receiver, so it fits plain slots such as a dialog title.
        Text("Компоненты Xray")
    }

    /**
     * Singleton lambda 'composableLambda' cached by the Compose compiler to avoid
     * recreating the lambda instance on every recomposition.
     */
    internal val licensesLabel: @Composable RowScope.() -> Unit = @Composable {
        // Button content reading "licenses and sources"; no click action lives here.
        Text("Лицензии и исходники Xray")
    }
}
