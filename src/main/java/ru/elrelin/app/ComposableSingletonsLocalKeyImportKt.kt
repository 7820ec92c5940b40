/*
 * Keeps fixed text lambdas as single shared instances, so a screen passing one into a slot hands
 * over the same object on every recomposition. None captures state, so the order of use does not
 * matter.
 */
package ru.elrelin.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas used by the local key import screen: the label and
 * placeholder of the key field and the captions of the paste and
 * from-file buttons.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsLocalKeyImportKt {
  internal val keyPlaceholder: @Composable () -> Unit = {
    Text("vless://\u2026")
  }
  internal val keyLabel: @Composable () -> Unit = {
    Text("VPN-\u043a\u043b\u044e\u0447")
  }

  /**
   * A RowScope receiver matches the content slot of Material buttons, which place their children
   * in a row.
   */
  internal val fromFileLabel: @Composable RowScope.() -> Unit =
    {
      Text("\u0418\u0437 \u0444\u0430\u0439\u043b\u0430")
    }

  internal val pasteLabel: @Composable RowScope.() -> Unit =
    {
      Text("\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c")
    }
}
