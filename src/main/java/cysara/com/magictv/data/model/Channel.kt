/*
 * Holds one channel's identity, origin, category and stream data as an immutable value.
 */
package cysara.com.magictv.data.model

import kotlinx.serialization.Serializable

/**
 * Keys missing from serialized input fall back to these property defaults.
 */
@Serializable
data class Channel(
    val id: String,
    val name: String,
    val country: String,
    val countryCode: String,
    val category: String,
    val quality: String = "HD",
    val requiredBandwidth: String = "Medie (3-5 Mbps)",
    val streamUrl: String,
    val logoUrl: String? = null,
    val isLive: Boolean = true
)
