package jp.privara.lab.passmanager.Extensions

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/** The date text of the CSV files: what the export writes and toDate reads by default. */
const val DATE_PATTERN = "yyyy/MM/dd HH:mm:ss"

/**
 * StringをDateにキャストする
 * @param pattern yyyy/MM/dd HH:mm:ss
 */
fun String.toDate(pattern: String= DATE_PATTERN): Date? {
    return try {
        // A new formatter for each call uses the default locale and time zone. A bad pattern or
        // text returns null.
        val sdf = SimpleDateFormat(pattern)
        sdf.parse(this)
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: ParseException) {
        null
    }
}
