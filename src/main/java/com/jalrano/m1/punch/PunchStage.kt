package com.jalrano.m1.punch

/** Progress stages of a hole punch. */
enum class PunchStage { PRECHECK, GATHERING, EXCHANGING, CHECKING, NOMINATING, ASSERTING, DONE }
