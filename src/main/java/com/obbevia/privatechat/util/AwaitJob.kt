package com.obbevia.privatechat.util

import kotlinx.coroutines.Job

/** Wait for the probe job to finish. */
internal suspend fun awaitJob(job: Job) {
    // Returns normally even if the job failed or was cancelled; inspect results separately.
    job.join()
}
