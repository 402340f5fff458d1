/*
 * Runs one background sync pass as a WorkManager job, only while a network connection is
 * available. When automatic sync is turned off, doWork returns success and does nothing. With no
 * account session, it syncs shared data through AppBackupManager. With a session, it runs
 * IncrementalSyncManager and asks for a retry when that run reports another pass is needed.
 */
package com.example.wakayamaportal.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.wakayamaportal.AppBackupManager
import com.example.wakayamaportal.account.SupabaseAccountService

class IncrementalSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Any exception thrown during the pass becomes a retry rather than a failure, so
        // WorkManager runs the job again later.
        return runCatching {
            if (!CloudSyncMode.automaticEnabled) return@runCatching Result.success()
            if (
                SupabaseAccountService(applicationContext).currentSession() == null
            ) {
                AppBackupManager.syncSharedData(applicationContext)
                Result.success()
            } else if (IncrementalSyncManager.sync(applicationContext).needsAnotherPass) {
                Result.retry()
            } else {
                Result.success()
            }
        }.getOrElse { Result.retry() }
    }

    companion object {
        private const val UniqueWorkName = "pelbenix_incremental_sync_v2"

        fun schedule(context: Context) {
            val request = OneTimeWorkRequestBuilder<IncrementalSyncWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                UniqueWorkName,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
