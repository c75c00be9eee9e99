/*
 * Persists a single shop's name, template, optional geohash and manual address in private
 * preferences, and keeps its images in files/shop. get returns null until save has stored a name.
 * Each save overwrites every field and resets the creation time. importImage copies raw bytes from
 * a content URI into a target such as avatarFile or bannerFile.
 */
package com.jalrano.profile

import android.content.Context
import android.net.Uri
import java.io.File

class ShopProfile(context: Context) {
    private val prefs = context.getSharedPreferences("vaid_shop", Context.MODE_PRIVATE)
    private val dir = File(context.filesDir, "shop").apply { mkdirs() }
    private val appContext = context.applicationContext

    data class Shop(
        val name: String,
        val template: ShopTemplate,
        val geohash: String?,
        val createdMs: Long
    )

    fun get(): Shop? {
        val name = prefs.getString("name", null) ?: return null
        /**
         * A missing or unrecognized template name falls back to SIMPLE instead of failing.
         */
        val tpl = prefs.getString("template", null)
            ?.let { t -> ShopTemplate.entries.firstOrNull { it.name == t } }
            ?: ShopTemplate.SIMPLE
        return Shop(name, tpl, prefs.getString("geohash", null), prefs.getLong("created_ms", 0))
    }

    fun save(name: String, template: ShopTemplate, geohash: String? = null, manualAddress: String? = null) {
        prefs.edit()
            .putString("name", name)
            .putString("template", template.name)
            .putString("geohash", geohash)
            .putString("manual_address", manualAddress?.takeIf { it.isNotBlank() })
            .putLong("created_ms", System.currentTimeMillis())
            .apply()
    }

    val avatarFile: File get() = File(dir, "avatar.jpg")
    val bannerFile: File get() = File(dir, "banner.jpg")

    fun importImage(uri: Uri, target: File): Boolean {
        return runCatching {
            // A null stream or any thrown exception both yield false, including a failure partway
            // through the copy.
            appContext.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            } != null
        }.getOrDefault(false)
    }
}
