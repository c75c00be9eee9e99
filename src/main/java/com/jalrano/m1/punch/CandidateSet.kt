package com.jalrano.m1.punch

/** My candidates plus the peer's. */
data class CandidateSet(val local: List<Candidate>, val remote: List<Candidate>)
