package com.jalrano.m1.contract

/**
 * Structured result of an on-device inference.
 */
data class InferenceResult(
    /** The [OnDeviceTask] that produced this result. */
    val task: OnDeviceTask,

    /** Structured output serialised as a JSON string. */
    val outputJson: String,

    /** Confidence of the result; see [LOW_CONFIDENCE_THRESHOLD]. */
    val confidence: Float,

    /** Time the inference call took, in milliseconds. */
    val elapsedMs: Long,
) {
    /**
     * "Below" means strictly less: a confidence of exactly 0.6f is not low, while 0.59f is.
     */
    companion object {
        /** Confidence below this value counts as low. */
        const val LOW_CONFIDENCE_THRESHOLD: Float = 0.6f
    }
}
