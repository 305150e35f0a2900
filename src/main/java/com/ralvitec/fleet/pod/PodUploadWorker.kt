/*
 * Uploads one JPEG photo for a journey in the background. enqueue packs the photo's path and
 * metadata into input data and schedules a network-bound job named by the photo's hash. doWork
 * asks the documents endpoint to prepare the photo, uploads the file to the signed URL it returns,
 * and then confirms the server path with the same metadata. If the server reports a duplicate, the
 * upload and confirm steps are skipped.
 */
package com.ralvitec.fleet.pod

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ralvitec.fleet.FleetApplication
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

class PodUploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context,params) {
    /**
     * These keys must match the literal strings that enqueue writes into the input Data.
     */
    private val KEY_PATH="path"; private val KEY_JOURNEY_ID="journey_id"; private val KEY_SHA256="sha256"; private val KEY_ORIGINAL_NAME="original_name"; private val KEY_WIDTH="width"; private val KEY_HEIGHT="height"
    override suspend fun doWork(): Result {
        // A missing path or missing file fails at once with no retry, since there is nothing to
        // send.
        val path=inputData.getString(KEY_PATH)?:return Result.failure(); val file=File(path); if(!file.exists()) return Result.failure(); val app=applicationContext as FleetApplication
        // Any exception, including a JSONException from getString on a missing response field,
        // leads to a retry. Once runAttemptCount reaches 8, the work fails for good.
        return try { val api=app.api
            val prepare=JSONObject().put("operation","prepare_photo").put("journeyId",inputData.getString(KEY_JOURNEY_ID)).put("contentType","image/jpeg").put("byteSize",file.length()).put("sha256",inputData.getString(KEY_SHA256))
            val signed=api.fleetRequest("/api/fleet/mobile/documents","POST",prepare)
            // A duplicate is already stored on the server, so upload and confirm are skipped
            if(!signed.optBoolean("duplicate")){ api.uploadSigned(signed.getString("uploadUrl"),file,"image/jpeg")
                val confirm=JSONObject().put("operation","confirm_photo").put("journeyId",inputData.getString(KEY_JOURNEY_ID)).put("path",signed.getString("path")).put("contentType","image/jpeg").put("byteSize",file.length()).put("sha256",inputData.getString(KEY_SHA256)).put("originalName",inputData.getString(KEY_ORIGINAL_NAME)).put("width",inputData.getInt(KEY_WIDTH,0)).put("height",inputData.getInt(KEY_HEIGHT,0))
                api.fleetRequest("/api/fleet/mobile/documents","POST",confirm)
            }
            // The file is deleted only after the whole sequence succeeds, so it stays on disk for
            // later retries.
            file.delete(); Result.success()
        } catch(_:Exception){ if(runAttemptCount>=8) Result.failure() else Result.retry() }
    }
    companion object {
        fun enqueue(context: Context, journeyId: String, photo: PreparedPodPhoto) {
            val input=Data.Builder().putString("path",photo.file.absolutePath).putString("journey_id",journeyId).putString("sha256",photo.sha256).putString("original_name",photo.originalName).putInt("width",photo.width).putInt("height",photo.height).build()
            // With exponential backoff from 15 seconds, the delays between retries double: 15, 30,
            // 60 seconds and so on.
            val request=OneTimeWorkRequest.Builder(PodUploadWorker::class.java).setInputData(input).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL,15,TimeUnit.SECONDS).addTag("pod-$journeyId").build()
            // KEEP with a name built from the hash means a second enqueue of the same photo is
            // ignored while its job still exists.
            WorkManager.getInstance(context).enqueueUniqueWork("pod-${photo.sha256}", ExistingWorkPolicy.KEEP, request)
        }
        /**
         * Counts the files in filesDir/pod_pending whose names start with the journey id and an
         * underscore. If the folder is missing, listFiles returns null and the count is 0.
         */
        fun pendingCount(context: Context, journeyId: String): Int = File(context.filesDir,"pod_pending").listFiles()?.count { it.name.startsWith("${journeyId}_") } ?: 0
    }
}
