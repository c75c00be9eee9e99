/*
 * Turns selling on or off for the own user, then reloads. Turning it on while trade is still
 * locked shows the invite prompt instead.
 */
package com.jalrano

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal suspend fun ProfileActivity.setSellerActive(app: VaidApplication, active: Boolean) {
    val selfRef = app.selfRef().value
    // Activating without trade unlock goes through the invite prompt first.
    if (active && !app.isTradeUnlocked()) {
        OnboardingGate.promptInvite(this, false) {
            // Launched in lifecycleScope so the write is cancelled with the activity.
            lifecycleScope.launch {
                activateSeller(app, selfRef)
            }
        }
        // Returning here keeps the flag unchanged until the prompt's callback runs.
        return
    }
    app.users().setSellerActive(selfRef, active)
    reload()
}
