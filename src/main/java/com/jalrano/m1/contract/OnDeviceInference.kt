/*
 * Takes an InferenceRequest and returns a Result; readiness is queried separately.
 */
package com.jalrano.m1.contract

/** 端侧推理 */
interface OnDeviceInference {
    suspend fun isReady(): Boolean                       // 端侧模型是否已就绪
    suspend fun infer(request: InferenceRequest): Result<InferenceResult>
}
