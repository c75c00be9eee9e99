/*
 * Wraps showFeedbackDialog in a parameterless lambda bound to this ProfileActivity.
 */
package com.jalrano

fun ProfileActivity.showFeedbackDialogAction(): () -> Unit = { showFeedbackDialog() }
