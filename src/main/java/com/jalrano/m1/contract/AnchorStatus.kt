package com.jalrano.m1.contract

/** 锚定流水线状态。 */
enum class AnchorStatus { PENDING, SUBMITTED, ANCHORED, REJECTED, RETRYABLE_FAILURE }
