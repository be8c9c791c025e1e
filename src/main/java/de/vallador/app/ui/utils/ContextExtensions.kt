/*
 * Wraps the system AccessibilityManager: it sends an announcement event at once or after a delay
 * on the main thread, reads whether accessibility is enabled, and offers a composable that reports
 * the current state and each later change to a callback until it leaves composition.
 */
package de.vallador.app.ui.utils

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

fun announceForAccessibility(context: Context, message: String) {
    val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    
    // When accessibility is off, no event is built or sent.
    if (accessibilityManager.isEnabled) {
        // From API 30 the public constructor is used; older versions take an event from obtain().
        val event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            AccessibilityEvent()
        } else {
            AccessibilityEvent.obtain()
        }
        
        event.eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
        event.className = event::class.java.name
        event.packageName = context.packageName
        event.text.add(message)
        
        accessibilityManager.sendAccessibilityEvent(event)
    }
}

fun Context.announceForAccessibilityWithDelay(message: String, delay: Long) {
    // Always posted to the main looper, whatever thread calls it; the delay is in milliseconds,
    // and the context is held until the post runs.
    Handler(Looper.getMainLooper()).postDelayed({
        announceForAccessibility(this, message)
    }, delay)
}

fun Context.isAccessibilityEnabled(): Boolean {
    val accessibilityManager = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    return accessibilityManager.isEnabled
}

@Composable
fun ObserveAccessibilityState(
    onAccessibilityChanged: (Boolean) -> Unit
) {
    val context = LocalContext.current

    // Keyed on Unit, so the effect runs once per entry into composition and the listener keeps the
    // callback it captured then.
    DisposableEffect(Unit) {
        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        // The current value is reported at once, so the caller does not wait for a change.
        onAccessibilityChanged(accessibilityManager.isEnabled)

        val listener = AccessibilityManager.AccessibilityStateChangeListener { enabled ->
            onAccessibilityChanged(enabled)
        }

        accessibilityManager.addAccessibilityStateChangeListener(listener)

        // Removing the listener on dispose means the manager holds no reference once the
        // composable is gone.
        onDispose {
            accessibilityManager.removeAccessibilityStateChangeListener(listener)
        }
    }
}
