package com.jalrano.m1.contract

/**
 * An inference request sent to an on-device model.
 */
data class InferenceRequest(
    /** Which task is being requested. */
    val task: OnDeviceTask,

    /** Text provided to the model as the inference input. */
    val input: String,

    /** JSON-schema string describing the expected [InferenceResult.outputJson] shape. */
    val outputSchema: String,
)
