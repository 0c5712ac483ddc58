/*
 * Checks that starting the application leaves both unique works enqueued and waiting for a
 * connected network.
 */
package com.evrerix.requestapp

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestApplicationTest {
    @Test
    fun startSchedulesBothWorkersOnTheNetwork() {
        val app = ApplicationProvider.getApplicationContext<RequestApplication>()
        val workManager = WorkManager.getInstance(app)
        for (name in listOf(RequestApplication.PLEX_SYNC_WORK, RequestApplication.TELEGRAM_UPDATES_WORK)) {
            // single() fails unless exactly one work exists under the name.
            val info = workManager.getWorkInfosForUniqueWork(name).get().single()
            assertEquals(WorkInfo.State.ENQUEUED, info.state)
            assertEquals(androidx.work.NetworkType.CONNECTED, info.constraints.requiredNetworkType)
        }
    }
}
