package com.jalrano.m1.contract

/** 直连连接状态。 */
enum class ConnectionState { IDLE, SIGNALING, GATHERING, PUNCHING, CONNECTED, FAILED }
