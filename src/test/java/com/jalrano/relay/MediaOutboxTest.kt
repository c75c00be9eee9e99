package com.jalrano.relay

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Images wait in order for a direct path; a flush stops at the first refused frame. */
class MediaOutboxTest {
    @Test
    fun flushSendsInOrderUntilRefused() = runBlocking<Unit> {
        val outbox = MediaOutbox<String>()
        listOf("a", "b", "c").forEach { outbox.enqueue(it) }
        val sent = mutableListOf<String>()
        assertEquals(1, outbox.flush { if (it == "b") false else sent.add(it) })
        assertEquals(2, outbox.size())
        assertEquals(2, outbox.flush { sent.add(it) })
        assertEquals(listOf("a", "b", "c"), sent)
        assertEquals(0, outbox.size())
    }
}
