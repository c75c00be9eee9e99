/*
 * Reports how a session setup ended: established with its id, rejected on identity, or failed, the
 * last two with a text detail.
 */
package com.jalrano.m1.signal

import com.jalrano.m1.contract.SessionId

/** Outcome of establishing a session. */
public sealed interface SessionEstablishOutcome {
    public data class Established(val sessionId: SessionId) : SessionEstablishOutcome
    public data class IdentityRejected(val detail: String) : SessionEstablishOutcome
    public data class Failed(val detail: String) : SessionEstablishOutcome
}
