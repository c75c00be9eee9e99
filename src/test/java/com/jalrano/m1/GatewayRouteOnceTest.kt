/*
 * Checks that the gateway router only matches a buyer to a supplier once, then steps out of the
 * data path. SpatialIndexSyncService validates a supplier entry and stores it in a
 * CloudSignalRouter, keyed by a hash and a location cell. A buyer's gateway session from
 * NodeConnectionHelper seeks that entry and consumes it. establishDirect then replaces both
 * gateway sessions with a direct link. The router's clock is a lambda over a local variable, so
 * the test can move time past the entry TTL.
 */
package com.jalrano.m1

import com.jalrano.m1.gateway.CloudSignalRouter
import com.jalrano.m1.gateway.NodeConnectionHelper
import com.jalrano.m1.gateway.SpatialIndexSyncService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The supplier syncs, buyer seeks once, direct link replaces the gateway. */
class GatewayRouteOnceTest {

    private val hash = "0123456789abcdef0123456789abcdef"
    private val seller = CloudSignalRouter.NodeEndpoint("10.0.0.2", 4000)
    private val buyer = CloudSignalRouter.NodeEndpoint("10.0.0.3", 4001)

    @Test
    fun routeOnceThenDirect() {
        var now = 0L
        // The clock lambda reads the captured var on every call, so later changes to now are seen
        // by the router.
        val router = CloudSignalRouter(clock = { now })
        val sync = SpatialIndexSyncService(router)
        // A null return is what the test treats as an accepted sync; the refusals below return a
        // non-null value.
        assertNull(sync.syncSupplyAt(hash, 31.2304, 121.4737, seller))
        // a profile-shaped payload or a too-precise cell never reaches the router
        assertNotNull(sync.syncSupply(SpatialIndexSyncService.SyncPayload("name=Alice", "wtw3sjq"), seller))
        // Eight characters is refused here, while the seek below matches using a six-character
        // prefix.
        assertNotNull(sync.syncSupply(SpatialIndexSyncService.SyncPayload(hash, "wtw3sjqx"), seller))

        val helper = NodeConnectionHelper()
        val buyerSession = helper.openGatewaySession(router)
        val sellerSession = helper.openGatewaySession(router)
        var outcome: CloudSignalRouter.RouteOutcome? = null
        buyerSession.sendSignaling { outcome = it.seekSupply(hash, "wtw3sj") }
        assertEquals(CloudSignalRouter.RouteOutcome.Matched(seller), outcome)
        // one-shot: the entry is consumed
        assertEquals(CloudSignalRouter.RouteOutcome.NotFound, router.seekSupply(hash, "wtw3sj"))

        val result = helper.establishDirect(buyerSession, sellerSession, buyer, seller)
        result.link.sendFromA("hi".toByteArray())
        assertEquals("hi", String(result.link.receivedByB().single()))
        assertTrue(buyerSession.disconnected && sellerSession.disconnected)
        assertTrue(runCatching { buyerSession.sendSignaling { } }.isFailure)
        // Zero shows that the "hi" frame went over the direct link and never crossed the router.
        assertEquals(0L, router.dataPlaneMessageCount)

        // entries older than the TTL are gone
        sync.syncSupplyAt(hash, 31.2304, 121.4737, seller)
        // One millisecond past the TTL is enough to expire the entry that was just synced at time
        // zero.
        now += CloudSignalRouter.DEFAULT_TTL_MS + 1
        assertEquals(CloudSignalRouter.RouteOutcome.NotFound, router.seekSupply(hash, "wtw3sj"))
    }
}
