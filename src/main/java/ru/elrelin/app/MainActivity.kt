/*
 * Single activity that marks its window secure and hands all UI to the AppRoot composable.
 */
package ru.elrelin.app

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screenshots and screen recording of the app
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Everything on screen is drawn by AppRoot.
        setContent { AppRoot() }
    }
}
