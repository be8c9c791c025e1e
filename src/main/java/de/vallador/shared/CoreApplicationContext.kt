/*
 * Holds one process-wide Context for shared code; reading it before setCoreApplicationContext
 * throws IllegalStateException.
 */
package de.vallador.shared

import android.content.Context

private var coreApplicationContext: Context? = null

/**
 * Called by the Application before the first preference is created.
 */
fun setCoreApplicationContext(context: Context) {
    coreApplicationContext = context.applicationContext ?: context
}

fun getCoreApplicationContext(): Context =
    checkNotNull(coreApplicationContext) { "setCoreApplicationContext was not called" }
