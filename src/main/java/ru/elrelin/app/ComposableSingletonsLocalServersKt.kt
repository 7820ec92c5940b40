/*
 * Keeps each fixed caption of the local servers screen as one composable lambda, created when the
 * object is first touched and then reused, so passing it to a dialog or button never looks like a
 * changed argument.
 */
package ru.elrelin.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas used by the local servers screen: the delete dialog
 * texts, the subscription and link labels and the button captions.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsLocalServersKt {
  /**
   * Lambdas without a receiver fit slots such as a dialog title or a field label, while the
   * RowScope ones fit button content.
   */
  internal val deleteDialogTitle: @Composable () -> Unit = {
    Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0439 \u043f\u0440\u043e\u0444\u0438\u043b\u044c?")
  }
  internal val addKeyLabel: @Composable RowScope.() -> Unit = {
    Text("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c VLESS-\u043a\u043b\u044e\u0447")
  }
  internal val activateSubscriptionLabel: @Composable RowScope.() -> Unit = {
    Text("\u0410\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443")
  }

  internal val subscriptionUrlLabel: @Composable () -> Unit = {
    Text("HTTPS-\u0441\u0441\u044b\u043b\u043a\u0430")
  }
  /**
   * Shows the same text as activateSubscriptionLabel but without RowScope, so it can fill a slot that
   * expects a plain composable.
   */
  internal val activateSubscriptionTitle: @Composable () -> Unit = {
    Text("\u0410\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443")
  }

  internal val deleteLabel: @Composable RowScope.() -> Unit =
    {
      Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c")
    }
  /**
   * This lambda and subscriptionCancelLabel render identical text, and so do deleteLabel and
   * deleteConfirmLabel, yet each is its own instance and not equal by reference.
   */
  internal val deleteCancelLabel: @Composable RowScope.() -> Unit =
    {
      Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }
  internal val subscriptionCancelLabel: @Composable RowScope.() -> Unit =
    {
      Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }
  internal val deleteConfirmLabel: @Composable RowScope.() -> Unit =
    {
      Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c")
    }
}
