package com.example.wakayamaportal.testing

import androidx.work.Data
import androidx.work.DefaultWorkerFactory
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers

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
