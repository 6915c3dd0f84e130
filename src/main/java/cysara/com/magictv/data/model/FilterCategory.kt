/*
 * Lists the category filter choices, each carrying the Romanian label shown for it, with ALL
 * first.
 */
package cysara.com.magictv.data.model

enum class FilterCategory(val displayName: String) {
    ALL("Toate"),
    NEWS("\u0218tiri"),
    GENERAL("General"),
    ENTERTAINMENT("Divertisment"),
    MOVIES("Filme"),
    KIDS("Copii"),
    MUSIC("Muzic\u0103"),
    DOCS("Documentare"),
    SPORT("Sport"),
    REGIONAL("Regional")
}
