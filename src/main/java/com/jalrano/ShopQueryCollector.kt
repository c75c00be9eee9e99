/*
 * Answers each incoming product query on the link with a PRODUCT_REPLY. The reply lists the local
 * user's active shop items, or is empty when that user is unknown or not an active seller.
 */
package com.jalrano

import com.jalrano.m1.signal.sigLog
import com.jalrano.m2.payload.P2pMessage
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.payload.P2pMessageType
import com.jalrano.m2.payload.ProductBcastPayload
import com.jalrano.m2.payload.ProductQueryPayload
import com.jalrano.m2.payload.ProductReplyPayload
import kotlinx.coroutines.flow.FlowCollector

internal class ShopQueryCollector(
    private val application: VaidApplication,
    private val self: String,
    private val shopLink: P2pMessageLink,
) : FlowCollector<P2pMessage> {
    override suspend fun emit(m: P2pMessage) {
        // Messages whose payload is not a ProductQueryPayload are dropped without any reply.
        val q = m.payload as? ProductQueryPayload ?: return
        // 非在售卖家应答空列表
        val owner = application.users().get(self)
        val products: List<ProductBcastPayload> = if (owner == null || !owner.isSellerActive) {
            emptyList()
        } else {
            // The filter runs before take, so only active items count toward the 16-item cap.
            application.shopItems().getByOwner(self)
                .filter { it.active }
                // 最多应答 16 件在售商品
                .take(ProductReplyPayload.MAX_ITEMS)
                .map { item ->
                    val gh = item.geohash.ifEmpty { "0000000" }
                    // 有原价（打折）时回传原价，否则为 null
                    val org: Long? = if (item.originalPriceFen > 0L) item.originalPriceFen else null
                    // An empty geohash is sent as the fixed fallback value, and an original price
                    // of zero or less is sent as null.
                    ProductBcastPayload(
                        productId = item.id.toString(),
                        category = item.category,
                        title = item.title,
                        priceMinorUnits = item.priceFen,
                        currency = "CNY",
                        geohash = gh,
                        description = item.description,
                        originalPriceMinorUnits = org,
                    )
                }
        }
        // The reply carries the query's queryId, whatever the item count.
        val reply = shopLink.newMessage(
            P2pMessageType.PRODUCT_REPLY,
            ProductReplyPayload(queryId = q.queryId, items = products),
        )
        shopLink.send(reply)
        // Only the first 8 characters of the queryId are logged.
        sigLog("[M5-店铺] 已应答进店查询（${products.size} 件）query=${q.queryId.take(8)}")
    }
}
