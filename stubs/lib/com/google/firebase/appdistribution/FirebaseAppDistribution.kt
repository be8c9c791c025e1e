/*
 * Stand-in for Firebase App Distribution (package com.google.firebase.appdistribution), which no
 * registry here serves. Written for this build from the app's one call,
 * FirebaseAppDistribution.getInstance().updateIfNewReleaseAvailable()
 *     .addOnProgressListener { }.addOnFailureListener { e -> }:
 * there is no distribution service here, so the check always finds no new release. The update
 * task is finished at once: it reports no download progress and no failure, and nothing is
 * installed.
 */
package com.google.firebase.appdistribution

class FirebaseAppDistribution private constructor() {

    /** Checks for a newer tester release: none is ever available here, so nothing is downloaded. */
    fun updateIfNewReleaseAvailable(): UpdateTask = UpdateTask()

    companion object {
        private val instance = FirebaseAppDistribution()

        @JvmStatic
        fun getInstance(): FirebaseAppDistribution = instance
    }
}

/** Progress of a release download; never reported here, as there is no release to download. */
class UpdateProgress private constructor()

fun interface OnProgressListener {
    fun onProgressUpdate(progress: UpdateProgress)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

/** The finished update check: no new release, so its listeners are kept but never called. */
class UpdateTask internal constructor() {
    /**
     * The listener is dropped and never called, unlike the real UpdateTask, which reports download
     * progress to it.
     */
    fun addOnProgressListener(listener: OnProgressListener): UpdateTask = this

    fun addOnFailureListener(listener: OnFailureListener): UpdateTask = this
}
