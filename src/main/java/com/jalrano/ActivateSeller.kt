/*
 * Marks the own user as seller-active, then calls reload on the screen.
 */
package com.jalrano

internal suspend fun ProfileActivity.activateSeller(app: VaidApplication, selfRef: String) {
    app.users().setSellerActive(selfRef, true)
    reload()
}
