/*
 * Lists the quality filter choices, whose labels pair each tier with a bandwidth range.
 */
package cysara.com.magictv.data.model

enum class FilterQuality(val displayName: String) {
    ALL("Toate"),
    SD("SD (Redus\u0103 1-2 Mbps)"),
    HD("HD (Medie 3-5 Mbps)"),
    FHD("FHD (Ridicat\u0103 5-8 Mbps)")
}
