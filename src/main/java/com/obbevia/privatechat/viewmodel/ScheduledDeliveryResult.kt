/*
 * Three outcomes a scheduled delivery can report: succeeded, skipped, or a failure that can be
 * retried.
 */
package com.obbevia.privatechat.viewmodel

enum class ScheduledDeliveryResult {
    SUCCEEDED,
    SKIPPED,
    RETRYABLE_FAILURE
}
