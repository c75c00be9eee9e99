/*
 * Clears the own user's seller flag without reloading the screen.
 */
package com.jalrano

internal suspend fun ProfileActivity.setSellerInactive(app: VaidApplication) {
    app.users().setSellerActive(app.selfRef().value, false)
}
