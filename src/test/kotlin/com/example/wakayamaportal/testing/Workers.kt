package com.example.wakayamaportal.testing

import android.content.Context
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.DefaultWorkerFactory
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Runs a worker as WorkManager would on its first attempt, with [input] as its data, and waits for
 * its result. The tests' WorkManager keeps requests without running them (Robolectric never
 * reports the network that their constraints ask for), so the tests run the workers themselves.
 */
fun runWorker(input: Data = Data.EMPTY, create: (WorkerParameters) -> ListenableWorker): ListenableWorker.Result {
    val done = SettableFuture.create<Void>().apply { set(null) }
    val executor = Executors.newSingleThreadExecutor()
    val params = WorkerParameters(
        UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor, Dispatchers.IO,
        WorkManagerTaskExecutor(executor), DefaultWorkerFactory, ProgressUpdater { _, _, _ -> done }, ForegroundUpdater { _, _, _ -> done },
    )
    return create(params).startWork().get()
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
