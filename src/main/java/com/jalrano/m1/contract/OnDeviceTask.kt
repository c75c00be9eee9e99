/*
 * Three task kinds, named for parsing intents, checking contracts and classifying messages.
 */
package com.jalrano.m1.contract

enum class OnDeviceTask { INTENT_PARSE, CONTRACT_CHECK, MESSAGE_CLASSIFY }
