/*
 * Lists the country filter choices, pairing each Romanian label with an uppercase two-letter
 * country code, except ALL.
 */
package cysara.com.magictv.data.model

enum class FilterCountry(val displayName: String, val code: String) {
    ALL("Toate", ""),
    ROMANIA("Rom\u00e2nia", "RO"),
    MOLDOVA("Moldova", "MD"),
    GERMANY("Germania", "DE"),
    ITALY("Italia", "IT"),
    SPAIN("Spania", "ES"),
    FRANCE("Fran\u021ba", "FR"),
    UK("Anglia", "GB"),
    USA("SUA", "US")
}
