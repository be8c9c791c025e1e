/*
 * Sets or removes one attribute on the Melrerel instance as background work, choosing the action
 * by a task-type string in the worker's input data. A caller enqueues it with TASK_TYPE set to one
 * of the two task constants and the value under the matching DATA_ key, so the companion constants
 * form the contract between caller and worker. An unknown task type or any thrown exception ends
 * the work with Result.failure, which WorkManager does not retry.
 */
package de.vallador.app.pushnotification

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.melrerel.Melrerel
import io.github.aakira.napier.Napier

class MelrerelAttributeWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            // Read the task type from the input data
            val taskType = inputData.getString(TASK_TYPE)

            when (taskType) {
                TASK_SET_PLATFORM_NAME -> {
                    val value = inputData.getString(DATA_PLATFORM_NAME)
                    // getString returns null when the key is absent, so enqueuing without
                    // DATA_PLATFORM_NAME clears the attribute.
                    if (value != null) {
                        Melrerel.instance().setAttribute("platform_name", value)
                    } else {
                        Melrerel.instance().removeAttribute("platform_name")
                    }
                    Napier.d("Worker: Set platform name to '$value'")
                }

                TASK_SET_PLATFORM_ID -> {
                    // A missing or zero id removes the attribute
                    val valueInt = inputData.getInt(DATA_PLATFORM_ID, 0)
                    // A real id of 0 therefore cannot be stored.
                    if (valueInt == 0) {
                        Melrerel.instance().removeAttribute("platform_id")
                    } else {
                        Melrerel.instance().setAttribute("platform_id", valueInt)
                    }
                    Napier.d("Worker: Set platform id to '$valueInt'")
                }

                else -> {
                    Napier.w("Worker: Unknown task type")
                    // This returns from doWork directly, so the Result.success below is skipped.
                    return Result.failure()
                }
            }

            Result.success()
        } catch (e: Exception) {
            Napier.e("Worker: Error", e)
            Result.failure()
        }
    }

    companion object {
        const val TASK_TYPE = "task_type"
        const val TASK_SET_PLATFORM_NAME = "set_platform_name"
        const val TASK_SET_PLATFORM_ID = "set_platform_id"

        const val DATA_PLATFORM_NAME = "platform_name_value"
        const val DATA_PLATFORM_ID = "platform_id_value"
    }
}
