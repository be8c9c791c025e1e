/*
 * Stand-in for the Phrase over-the-air translation SDK (package com.phrase.android.sdk), which no
 * registry here serves. Written for this build from the app's calls: there is no translation
 * service here, so the app's own string resources are used as they are. getDelegate hands the
 * activity's AppCompatDelegate back unchanged (no wrapping for remote strings), and
 * updateTranslations fetches nothing.
 */
package com.phrase.android.sdk

import android.app.Activity
import androidx.appcompat.app.AppCompatDelegate

object Phrase {

    @JvmStatic
    fun getDelegate(activity: Activity, delegate: AppCompatDelegate): AppCompatDelegate = delegate

    @JvmStatic
    fun updateTranslations() {
    }
}
