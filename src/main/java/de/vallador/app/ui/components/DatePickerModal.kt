/*
 * Shows a modal Material 3 date picker whose OK and Cancel buttons report back through two
 * callbacks, styled with colors from AppTheme.
 */
package de.vallador.app.ui.components

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable

import de.vallador.app.ui.theme.AppTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickerModal(
    onDateSelected: (Long?) -> Unit,
    onDismiss: () -> Unit
) {
    // The remembered state keeps the chosen day across recompositions, and selectedDateMillis
    // stays null until a day is picked, so onDateSelected can receive null.
    val datePickerState = rememberDatePickerState()

    // OK passes the selection and then calls onDismiss, so every path closes the dialog through
    // the same callback; Cancel and a dismiss request call only onDismiss, without a date.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onDateSelected(datePickerState.selectedDateMillis)
                    onDismiss() }
            ) {
                Text("OK")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        }
    ) {
        DatePicker(state = datePickerState, colors = DatePickerDefaults.colors(
            todayContentColor = AppTheme.colors.background_1,
            todayDateBorderColor = AppTheme.colors.background_1,
            selectedDayContentColor = AppTheme.colors.onPrimary,
            selectedDayContainerColor = AppTheme.colors.background_1,
            selectedYearContentColor = AppTheme.colors.onPrimary,
            selectedYearContainerColor = AppTheme.colors.background_1,
            currentYearContentColor = AppTheme.colors.background_1

        ))
    }
}
