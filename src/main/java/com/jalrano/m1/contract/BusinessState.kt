package com.jalrano.m1.contract

/** 业务层生命周期状态。 */
enum class BusinessState { OPEN, CLOSING, CLOSED }
