/*
 * Wraps openMyProfile in a parameterless lambda bound to this ProfileActivity.
 */
package com.jalrano

fun ProfileActivity.openMyProfileAction(): () -> Unit = { openMyProfile() }
