/*
 * Drives the FAQ sheet of the platform selection, and the QR scanner opened from it, through
 * Compose semantics, using the shared launch and matcher helpers of LoginScreenTest. Scans skip
 * the camera: detect finds the scanner's view model by walking the activity's view model stores,
 * then calls onBarCodeDetected with a Barcode built from QrCode. A scan test must call
 * startAtPlatformSelection, then openScannerFromFaq, then detect, in that order, because detect
 * needs the scanner screen's view model to exist. The camera permission is granted before launch
 * in every test except the one that checks the denial.
 */
package de.vallador.app.login

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.Rect
import android.provider.Settings
import androidx.collection.ScatterMap
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import de.vallador.app.R
import de.vallador.app.ui.login.faq.model.SectionKey
import de.vallador.app.ui.scan.BarCodeScannerViewModel
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.PlatformSelection.FaqScreen
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.PlatformSelection.MainScreen
import de.vallador.app.ui.utils.parseMarkdownBold
import de.vallador.shared.data.preferences.user.UserPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The FAQ sheet on the platform selection and the QR scan it starts. The camera and ML Kit's
 * scanner are the device's: the scan screen's own view model is handed the barcodes as
 * BarCodeAnalyzer hands them on from ML Kit.
 */
@RunWith(RobolectricTestRunner::class)
class FaqAndScanTest : LoginScreenTest() {

    /**
     * Resource text after parseMarkdownBold, whose .text drops the bold markers, so the matcher
     * compares against what the screen shows and not against the raw resource.
     */
    private fun plain(id: Int) = parseMarkdownBold(text(id)).text
    /**
     * Matches a section header by its content description: the title, one space, then the
     * collapsed or expanded accessibility text, so one title gives a different matcher in each
     * state.
     */
    private fun section(title: Int, collapsed: Boolean) =
        hasContentDescription("${text(title)} ${text(if (collapsed) R.string.accessibility_collapsed else R.string.accessibility_expanded)}")

    /** The scan button of FAQ section 5. */
    private val scanButton get() =
        hasClickAction() and hasAnyDescendant(hasText(text(R.string.faq_section_5_button_text))) and
            /**
             * Requiring a click action and an ancestor in the sections list picks the button
             * itself and not its inner text node, which the unmerged tree used by node() also
             * exposes.
             */
            hasAnyAncestor(tag(FaqScreen.SECTIONS.fullIdentifier))

    /**
     * The platform selection's scan button opens the FAQ with section 5 already expanded, or
     * performScrollToNode would find no scan button and fail; the last wait ends only once the
     * scanner screen shows its hint.
     */
    private fun openScannerFromFaq() {
        node(tag(MainScreen.SCAN_QR_BUTTON.fullIdentifier)).performClick()
        await(hasContentDescription(text(R.string.accessibility_hide_faq)))
        node(tag(FaqScreen.SECTIONS.fullIdentifier)).performScrollToNode(scanButton)
        node(scanButton).performClick()
        await(hasText(text(R.string.scanner_hint_text)))
    }

    /** Hands [rawValue] to the scan screen as one barcode read from a camera frame. */
    private fun detect(rawValue: String) {
        // single() fails unless exactly one BarCodeScannerViewModel is found, so this works only
        // while the scanner screen is open.
        val viewModel = viewModels((activity as ViewModelStoreOwner).viewModelStore).filterIsInstance<BarCodeScannerViewModel>().single()
        viewModel.onBarCodeDetected(listOf(Barcode(QrCode(rawValue))))
    }

    @Test
    fun sectionsExpandOneAtATimeAndTheLinkOpensTheScanSection() {
        startAtPlatformSelection()
        node(tag(FaqScreen.HEADER.fullIdentifier)).assertExists()
        node(hasContentDescription(text(R.string.accessibility_open_faq))).performClick()
        await(hasContentDescription(text(R.string.accessibility_hide_faq)))

        // Expanding section 4 after section 1 must collapse section 1: its content leaves the tree
        // and its header goes back to the collapsed description.
        node(section(R.string.faq_section_1_title, collapsed = true)).performClick()
        await(hasText(plain(R.string.faq_section_1_content)))
        node(section(R.string.faq_section_4_title, collapsed = true)).performClick()
        await(hasText(plain(R.string.faq_section_4_content_2_link), substring = true))
        assertFalse(shows(hasText(plain(R.string.faq_section_1_content))))
        node(section(R.string.faq_section_1_title, collapsed = true)).assertExists()

        node(hasText(plain(R.string.faq_section_4_content_2_link), substring = true)).performScrollTo().performClick()
        // Lazy lists compose only items near the viewport, so the list is scrolled to section 5's
        // key before its header is awaited.
        node(tag(FaqScreen.SECTIONS.fullIdentifier)).performScrollToKey(SectionKey.SECTION_5.key)
        await(section(R.string.faq_section_5_title, collapsed = false))
        node(section(R.string.faq_section_4_title, collapsed = true)).assertExists()
        // Tapping the expanded section 5 collapses it, and the scan button inside it must then be
        // gone from the tree.
        node(section(R.string.faq_section_5_title, collapsed = false)).performClick()
        await(section(R.string.faq_section_5_title, collapsed = true))
        assertFalse(shows(scanButton))
    }

    @Test
    fun scannedPlatformCodeGoesBackToTheLoginOfThatPlatform() {
        val kueste = host.backend.platform("kueste")
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        startAtPlatformSelection()

        openScannerFromFaq()
        // The scanned text is the platform's webUrl with /login appended, while the assertion
        // below expects the platformUrl in the stored preference, not the scanned text.
        detect("${kueste.webUrl}/login")

        awaitLoginPageOf(kueste)
        assertEquals(kueste.platformUrl, host.get<UserPreference>().platformData?.url)
    }

    @Test
    fun codeOfNoPlatformShowsTheScanErrorOnThePlatformSelection() {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        startAtPlatformSelection()

        openScannerFromFaq()
        // A URL that belongs to no platform: the scanner returns to the platform selection, a
        // toast reports the invalid request, and no platform is stored.
        detect("https://nowhere.example/")
        await(tag(MainScreen.WELCOME_TEXT.fullIdentifier))
        // The screen is still by now, so Compose runs no frames: the main looper is run here for the answer.
        compose.waitUntil(10_000) { host.idle(); ShadowToast.getTextOfLatestToast() == text(R.string.scanner_request_invalid) }
        assertNull(host.get<UserPreference>().platformData)
    }

    /** A window with little height, as the phone's half in split screen: the hint keeps what room is above the frame. */
    @Test
    @Config(qualifiers = "w411dp-h400dp-xxhdpi")
    fun scanScreenOpensInALowWindow() {
        // Passes only if openScannerFromFaq finds the hint text within its wait in the 400dp-high
        // window.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        startAtPlatformSelection()
        openScannerFromFaq()
    }

    @Test
    fun deniedCameraShowsThePermissionDialogLeadingToTheAppInfo() {
        startAtPlatformSelection()
        openScannerFromFaq()

        // No camera grant was given here, so opening the scanner must have requested it; the
        // request is only recorded, so the denial is delivered to the activity by hand.
        val request = shadowOf(activity).lastRequestedPermission
        assertNotNull(request)
        activity.onRequestPermissionsResult(
            request.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        await(hasText(text(R.string.permission_dialog_camera_title)))
        node(hasText(text(R.string.android_lbl_appinfo))).performClick()

        // The app info button must start the system's application details screen for this package,
        // given as a package: URI, and the dialog must then close.
        val settings = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${host.app.packageName}", settings.dataString)
        compose.waitUntil(5_000) { !shows(hasText(text(R.string.permission_dialog_camera_title))) }
    }

    /** A QR code as ML Kit reports it. */
    private class QrCode(private val raw: String) : BarcodeSource {
        /**
         * Only the raw value, the display value and the raw bytes carry data; every other getter
         * returns null, so the scanner sees a QR code of URL type with no parsed URL bookmark.
         */
        override fun getFormat() = Barcode.FORMAT_QR_CODE
        override fun getValueType() = Barcode.TYPE_URL
        override fun getBoundingBox(): Rect? = null
        override fun getCalendarEvent(): Barcode.CalendarEvent? = null
        override fun getContactInfo(): Barcode.ContactInfo? = null
        override fun getDriverLicense(): Barcode.DriverLicense? = null
        override fun getEmail(): Barcode.Email? = null
        override fun getGeoPoint(): Barcode.GeoPoint? = null
        override fun getPhone(): Barcode.Phone? = null
        override fun getSms(): Barcode.Sms? = null
        override fun getUrl(): Barcode.UrlBookmark? = null
        override fun getWifi(): Barcode.WiFi? = null
        override fun getDisplayValue() = raw
        override fun getRawValue() = raw
        override fun getRawBytes() = raw.toByteArray()
        override fun getCornerPoints(): Array<Point>? = null
    }

    companion object {
        /**
         * The view models in [store] and in the stores it keeps for others (the navigation back
         * stack entries keep theirs in one held by the activity's store).
         */
        fun viewModels(store: ViewModelStore): List<Any> = store.keys().mapNotNull { store[it] }.flatMap { vm ->
            listOf(vm) + vm.javaClass.declaredFields.filter { ScatterMap::class.java.isAssignableFrom(it.type) }.flatMap { field ->
                val entries = mutableListOf<Any>()
                (field.apply { isAccessible = true }.get(vm) as ScatterMap<*, *>).forEachValue { entries += it!! }
                // Walks recursively: each view model in the store, and, for every ScatterMap field
                // it declares, the first ViewModelStore field of each map value, whose view models
                // are walked the same way. A view model with no such field adds only itself.
                entries.mapNotNull { entry ->
                    entry.javaClass.declaredFields.firstOrNull { it.type == ViewModelStore::class.java }
                        ?.apply { isAccessible = true }?.get(entry) as? ViewModelStore
                }.flatMap(::viewModels)
            }
        }
    }
}
