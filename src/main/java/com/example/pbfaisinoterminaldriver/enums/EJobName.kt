/*
 * Enumerates job identifiers, with UNKNOWN_JOB beside two specific ones.
 */
package com.example.pbfaisinoterminaldriver.enums

enum class EJobName {
    UNKNOWN_JOB,
    MAIN_VIEW_MODEL_CHECK_EVENT_JOB,
    LOGGING_UTIL_CHANNEL_JOB
}
