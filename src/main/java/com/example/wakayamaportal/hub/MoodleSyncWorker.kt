/*
 * Runs Moodle task sync as periodic WorkManager background work. Nothing is done if the last
 * recorded task sync is under two hours old. Otherwise it syncs from the stored session and
 * compares the tasks before and after to clear stale notifications, announce new tasks and post
 * due reminders. Any exception makes WorkManager retry the work.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class MoodleSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return runCatching {
            val store = HubLocalStore(applicationContext)
            // With no recorded sync, 0 makes the elapsed time huge, so the first run always syncs.
            val lastSyncAt = store.loadSyncState().lastTaskSyncAtMillis ?: 0L
            if (System.currentTimeMillis() - lastSyncAt < MIN_BACKGROUND_SYNC_INTERVAL_MILLIS) {
                return@runCatching Result.success()
            }

            val beforeTasks = store.loadTasks()
            val result = MoodleSyncEngine(applicationContext).syncFromStoredSession()
            // Falls back to the sync result's tasks when the store is still empty after syncing.
            val afterTasks = store.loadTasks().ifEmpty { result.tasks }
            val notificationHelper = TaskNotificationHelper(applicationContext)
            // Clears notifications for inactive tasks before posting new ones, using the same
            // before/after snapshots.
            notificationHelper.clearInactiveTaskNotifications(
                previousTasks = beforeTasks,
                currentTasks = afterTasks
            )
            notificationHelper.notifyNewTasks(
                previousTasks = beforeTasks,
                currentTasks = afterTasks
            )
            notificationHelper.notifyDueReminders(afterTasks)
            Result.success()
        }.getOrElse {
            Result.retry()
        }
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "moodle_background_sync"
        /**
         * Two hours equals 7,200,000 ms. This is below the 6-hour period, so only runs that follow
         * a recent sync are skipped.
         */
        private const val MIN_BACKGROUND_SYNC_INTERVAL_MILLIS = 2 * 60 * 60 * 1000L

        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(MoodleSyncWorker::class.java, 6L, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            // The unique name with UPDATE means repeated schedule calls change the one existing
            // periodic request instead of adding another.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }
    }
}
