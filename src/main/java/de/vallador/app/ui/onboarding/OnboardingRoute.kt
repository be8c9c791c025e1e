/*
 * Shows the onboarding page and walks the user through two permission steps, notifications first
 * and then location, before the wizard ends. Content reads the view model's state and keeps dialog
 * flags and "already requested" flags in saveable state. It gives OnboardingPage two click
 * handlers, which go through handleNotificationPermission and handleLocationPermission. Each
 * handler picks between the system request, a rationale dialog and a settings dialog. The request
 * callbacks and an ON_RESUME check then move the page on, show follow-up dialogs or send
 * EndWizard, and most location outcomes end in finishOnboarding.
 */
package de.vallador.app.ui.onboarding

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melrerel.Melrerel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.PermissionStatus
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.accompanist.permissions.rememberPermissionState
import de.vallador.app.R
import de.vallador.app.ui.navigation.BaseRoute
import de.vallador.app.ui.permissions.PermissionDialog
import de.vallador.shared.ui.main.MainContract.Event
import de.vallador.shared.ui.main.MainViewModel

/**
 * Navigation destination for the onboarding wizard; all permission logic lives in Content and the
 * three private helpers below.
 */
object OnboardingRoute : BaseRoute() {

	@OptIn(ExperimentalPermissionsApi::class)
	@Composable
	override fun Content(backStackEntry: NavBackStackEntry, navController: NavHostController, mainViewModel: MainViewModel?) {
		// Without a view model there is nowhere to send wizard events, so nothing is rendered.
		if (mainViewModel == null) return

		val uiState by mainViewModel.viewState.collectAsState()
		val context = LocalContext.current

		// PUSH NOTIFICATION PERMISSION
		val pushNotificationState: MutableState<Boolean?> = remember { mutableStateOf(null) }
		// Dialog flags use rememberSaveable so an open dialog survives configuration changes.
		val showNotificationRationaleDialog = rememberSaveable { mutableStateOf(false) }
		val showNotificationSettingsDialog = rememberSaveable { mutableStateOf(false) }
		val showNotificationDeniedDialog = rememberSaveable { mutableStateOf(false) }

		// Read once from Melrerel on first composition. This is plain remember, so it is read again
		// after the activity is recreated.
		val pushEnabled = remember { mutableStateOf(Melrerel.instance().isPushEnabled) }
		// Lets the handler tell a first, never-asked denial (launch the request) apart from a
		// permanent denial (send the user to settings), since both report shouldShowRationale as
		// false.
		val notificationPermissionAlreadyRequested = rememberSaveable { mutableStateOf(false) }

		// POST_NOTIFICATIONS is a runtime permission only from API 33. Below that the state is
		// null and handleNotificationPermission treats the tap as a grant.
		val notificationPermissionState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			rememberPermissionState(android.Manifest.permission.POST_NOTIFICATIONS) { granted ->
				if (granted) {
					Melrerel.instance().setPushEnabled(true)
					pushEnabled.value = true

					// A grant advances the page in the same way as the other notification
					// outcomes.
					pushNotificationState.value = pushNotificationState.value?.not() ?: true
				} else {
					// A refusal does not advance here; the denied dialog's only button does that.
					showNotificationDeniedDialog.value = true
				}
				// Set after any result, so the next denial with no rationale opens the settings
				// dialog instead of a silent, blocked request.
				notificationPermissionAlreadyRequested.value = true
				mainViewModel.setEvent(Event.NotificationItemSelected)
			}
		} else {
			null
		}

		// LOCATION PERMISSION
		val locationPermissions = listOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
		val locationPermissionAlreadyRequested = rememberSaveable { mutableStateOf(false) }
		val showLocationRationaleDialog = rememberSaveable { mutableStateOf(false) }
		val showLocationInfoDialog = rememberSaveable { mutableStateOf(false) }
		val showLocationSettingsDialog = rememberSaveable { mutableStateOf(false) }
		// Runs with the result for both location permissions once the system dialog closes.
		val locationPermissionsState = rememberMultiplePermissionsState(locationPermissions) { result ->
			if (result.values.any { !it } == true) {
				showLocationInfoDialog.value = true
			} else {
				finishOnboarding(mainViewModel, navController)
			}
			locationPermissionAlreadyRequested.value = true
			mainViewModel.setEvent(Event.OnboardingSeen)
		}

		// REFRESH PERMISSION STATE AFTER USER COMES BACK FROM SYSTEM SETTINGS
		LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
			if (notificationPermissionState != null && notificationPermissionState.status?.isGranted == true) {
				// Only advances when the view model reports the notification step as selected, so
				// a grant seen on an unrelated resume does not move the page.
				if (uiState.notificationPermissionIsSelected) {
					pushNotificationState.value = pushNotificationState.value?.not() ?: true
					showNotificationDeniedDialog.value = false
				}
			}
			// Ends the wizard after a settings round-trip. Unlike finishOnboarding, it does not
			// pop the back stack here.
			if (locationPermissionsState.allPermissionsGranted && uiState.notificationPermissionIsSelected) {
				showLocationInfoDialog.value = false
				mainViewModel.setEvent(Event.EndWizard)
			}
		}

		// The notification handler gets pushEnabled, not pushNotificationState, as its push flag.
		// Its grant callback is the one that advances the page.
		OnboardingPage(
			onHandleNotificationPermission = {
				handleNotificationPermission(
					notificationPermissionState,
					pushNotificationState = pushEnabled,
					notificationPermissionAlreadyRequested.value,
					showNotificationRationaleDialog,
					showNotificationSettingsDialog
				) {
					pushNotificationState.value = pushNotificationState.value?.not() ?: true
				}
			},
			onHandleLocationPermission = {
				handleLocationPermission(
					locationPermissionsState,
					locationPermissionAlreadyRequested.value,
					showLocationRationaleDialog,
					showLocationSettingsDialog,
					mainViewModel,
					navController
				)
			},
			scrollToNextItem = pushNotificationState.value,
			scrollToLastItem = uiState.notificationPermissionIsSelected,
		)

		// "Allow" re-launches the system request, while "deny" advances without the permission.
		// Dismissing only closes the dialog, so the step stays current.
		if (showNotificationRationaleDialog.value) {
			PermissionDialog(
				title = stringResource(R.string.onboarding_page_permission_notification_title),
				text = stringResource(R.string.onboarding_page_permission_notification_text),
				positiveButtonTitle = stringResource(R.string.onboarding_page_permission_notification_allow_text),
				onPositiveButtonClickListener = {
					showNotificationRationaleDialog.value = false
					notificationPermissionState?.launchPermissionRequest()
				},
				negativeButtonTitle = stringResource(R.string.onboarding_page_permission_notification_deny_text),
				onNegativeButtonClickListener = {
					pushNotificationState.value = pushNotificationState.value?.not() ?: true
					showNotificationRationaleDialog.value = false
				},
				onDismissRequest = {
					showNotificationRationaleDialog.value = false
				}
			)
		}
		// Opens this app's details screen in system settings. The ON_RESUME effect re-checks the
		// grant when the user comes back.
		if (showNotificationSettingsDialog.value) {
			PermissionDialog(
				title = stringResource(R.string.onboarding_page_permission_notification_title),
				text = stringResource(R.string.onboarding_page_permission_notification_text),
				positiveButtonTitle = stringResource(R.string.lbl_settings),
				onPositiveButtonClickListener = {
					showNotificationSettingsDialog.value = false
					context.startActivity(
						Intent(
							Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)
						)
					)
				},
				negativeButtonTitle = stringResource(R.string.onboarding_page_permission_notification_deny_text),
				onNegativeButtonClickListener = {
					pushNotificationState.value = pushNotificationState.value?.not() ?: true
					showNotificationSettingsDialog.value = false
				},
				onDismissRequest = {
					showNotificationSettingsDialog.value = false
				}
			)
		}
		// The empty onDismissRequest keeps this dialog open until its single button is pressed,
		// and that button advances the page.
		if (showNotificationDeniedDialog.value) {
			PermissionDialog(
				title = stringResource(R.string.permission_dialog_notification_title),
				text = stringResource(R.string.permission_dialog_notification_text),
				positiveButtonTitle = stringResource(R.string.onboarding_page_permission_notification_info_button),
				onPositiveButtonClickListener = {
					pushNotificationState.value = pushNotificationState.value?.not() ?: true
					showNotificationDeniedDialog.value = false
				},
				onDismissRequest = {}
			)
		}
		// Shown after a location refusal. It can't be dismissed and its only button finishes
		// onboarding without location.
		if (showLocationInfoDialog.value) {
			PermissionDialog(
				title = stringResource(R.string.permission_dialog_location_title),
				text = stringResource(R.string.permission_dialog_location_text),
				positiveButtonTitle = stringResource(R.string.onboarding_page_permission_location_info_button),
				onPositiveButtonClickListener = {
					showLocationInfoDialog.value = false
					finishOnboarding(mainViewModel, navController)
				},
				onDismissRequest = {}
			)
		}
		// Declining here finishes onboarding without location instead of leaving the user on the
		// last step.
		if (showLocationRationaleDialog.value) {
			PermissionDialog(
				title = stringResource(R.string.android_onboarding_page_permission_location_title, stringResource(R.string.app_name)),
				text = stringResource(R.string.android_onboarding_page_permission_location_text),
				positiveButtonTitle = stringResource(R.string.onboarding_page_permission_notification_allow_text),
				onPositiveButtonClickListener = {
					showLocationRationaleDialog.value = false
					locationPermissionsState.launchMultiplePermissionRequest()
				},
				negativeButtonTitle = stringResource(R.string.onboarding_page_permission_notification_deny_text),
				onNegativeButtonClickListener = {
					showLocationRationaleDialog.value = false
					finishOnboarding(mainViewModel, navController)
				},
				onDismissRequest = {
					showLocationRationaleDialog.value = false
				}
			)
		}

		// The settings route for location. Declining also finishes onboarding.
		if (showLocationSettingsDialog.value) {
			PermissionDialog(
				title = stringResource(R.string.android_onboarding_page_permission_location_title, stringResource(R.string.app_name)),
				text = stringResource(R.string.android_onboarding_page_permission_location_text),
				positiveButtonTitle = stringResource(R.string.lbl_settings),
				onPositiveButtonClickListener = {
					showLocationSettingsDialog.value = false
					context.startActivity(
						Intent(
							Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)
						)
					)
				},
				negativeButtonTitle = stringResource(R.string.onboarding_page_permission_notification_deny_text),
				onNegativeButtonClickListener = {
					showLocationSettingsDialog.value = false
					finishOnboarding(mainViewModel, navController)
				},
				onDismissRequest = {
					showLocationSettingsDialog.value = false
				}
			)
		}
	}

	/**
	 * Decides what a tap on the notification step does. If push is already on and the permission
	 * is granted, it just advances. A never-asked denial launches the request, and a denial that
	 * shows a rationale opens the rationale dialog. A denial after a request with no rationale
	 * means the system won't prompt again, so the settings dialog opens. On API 33, asking for the
	 * first time with no rationale launches the request; after one refusal shouldShowRationale is
	 * true and the rationale dialog appears.
	 */
	@OptIn(ExperimentalPermissionsApi::class)
	private fun handleNotificationPermission(
		notificationPermissionState: PermissionState?,
		pushNotificationState: MutableState<Boolean>,
		permissionAlreadyRequested: Boolean,
		showNotificationRationaleDialog: MutableState<Boolean>,
		showNotificationSettingsDialog: MutableState<Boolean>,
		onPermissionGranted: () -> Unit,
	) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && notificationPermissionState != null) {
			// Granted but push disabled in Melrerel falls through to the Granted branch, which
			// turns push on before the callback.
			if (notificationPermissionState.status.isGranted && pushNotificationState.value) {
				onPermissionGranted()
			} else {
				when (val status = notificationPermissionState.status) {
					is PermissionStatus.Denied -> {
						when {
							// Both checks are needed: a denial with no rationale after an earlier
							// request must not land here.
							!permissionAlreadyRequested && !status.shouldShowRationale -> notificationPermissionState.launchPermissionRequest()
							status.shouldShowRationale -> showNotificationRationaleDialog.value = true
							else -> showNotificationSettingsDialog.value = true
						}
					}

					PermissionStatus.Granted -> {
						Melrerel.instance().setPushEnabled(true)
						pushNotificationState.value = true
						onPermissionGranted()
					}
				}
			}
		} else {
			// Below API 33 there is no runtime permission: the tap alone turns push on.
			Melrerel.instance().setPushEnabled(true)
			pushNotificationState.value = true
			onPermissionGranted()
		}
	}

	/**
	 * Same decision table as the notification handler, applied to the location pair. The status of
	 * the first permission in the list picks the branch.
	 */
	@OptIn(ExperimentalPermissionsApi::class)
	private fun handleLocationPermission(
		locationPermissionsState: MultiplePermissionsState,
		locationPermissionAlreadyRequested: Boolean,
		showLocationRationaleDialog: MutableState<Boolean>,
		showLocationSettingsDialog: MutableState<Boolean>,
		viewModel: MainViewModel,
		navController: NavHostController,
	) {
		if (!locationPermissionsState.allPermissionsGranted) {
			// first() is ACCESS_FINE_LOCATION because of the list order. With only coarse granted,
			// fine is Denied and the prompt path runs. With fine granted and coarse not, the
			// Granted branch finishes onboarding.
			when (val status = locationPermissionsState.permissions.first().status) {
				is PermissionStatus.Denied -> {
					when {
						!locationPermissionAlreadyRequested && !status.shouldShowRationale -> locationPermissionsState.launchMultiplePermissionRequest()
						status.shouldShowRationale -> showLocationRationaleDialog.value = true
						else -> showLocationSettingsDialog.value = true
					}
				}

				PermissionStatus.Granted -> finishOnboarding(viewModel, navController)
			}
		} else {
			finishOnboarding(viewModel, navController)
		}
	}

	/**
	 * Sends EndWizard before popping, so the view model records the end before this route leaves
	 * the back stack.
	 */
	private fun finishOnboarding(viewModel: MainViewModel, navController: NavHostController) {
		viewModel.setEvent(Event.EndWizard)
		navController.popBackStack()
	}
}
