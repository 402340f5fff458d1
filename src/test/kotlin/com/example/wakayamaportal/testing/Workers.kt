package com.example.wakayamaportal.testing

import android.content.Context
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.DefaultWorkerFactory
import androidx.work.ForegroundInfo
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.common.util.concurrent.ListenableFuture
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Runs a worker as WorkManager would on its first attempt, with [input] as its data, and waits for
 * its result. The tests' WorkManager keeps requests without running them (Robolectric never
 * reports the network that their constraints ask for), so the tests run the workers themselves.
 * At the first foreground update that [stopAt] picks, the worker is stopped as WorkManager stops
 * it (its future cancelled, then stop with a reason), and waiting for the result throws.
 */
fun runWorker(
    input: Data = Data.EMPTY,
    stopAt: (ForegroundInfo) -> Boolean = { false },
    create: (WorkerParameters) -> ListenableWorker,
): ListenableWorker.Result {
    val done = SettableFuture.create<Void>().apply { set(null) }
    val started = SettableFuture.create<Pair<ListenableWorker, ListenableFuture<ListenableWorker.Result>>>()
    val foreground = ForegroundUpdater { _, _, info ->
        if (stopAt(info)) started.get().let { (worker, result) -> result.cancel(true); worker.stop(WorkInfo.STOP_REASON_CONSTRAINT_CONNECTIVITY) }
        done
    }
    val executor = Executors.newSingleThreadExecutor()
    val params = WorkerParameters(
        UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor, Dispatchers.IO,
        WorkManagerTaskExecutor(executor), DefaultWorkerFactory, ProgressUpdater { _, _, _ -> done }, foreground,
    )
    val worker = create(params)
    return worker.startWork().also { started.set(worker to it) }.get()
}

/**
 * Gives the test a WorkManager that keeps the requests and never runs them (the test runs a worker
 * itself where needed). WorkManager keeps an earlier test's instance in statics, so they go first.
 */
fun keepWorkRequests(context: Context) {
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl.setDelegate(null)
    WorkManager.initialize(
        context,
        Configuration.Builder()
            .setTaskExecutor(Executors.newSingleThreadExecutor())
            .setExecutor { }
            .setWorkerCoroutineContext(Executor { }.asCoroutineDispatcher())
            .build()
    )
}
