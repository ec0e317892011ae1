package jp.privara.lab.passmanager.Extensions

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * StringをDateにキャストする
 * @param pattern yyyy/MM/dd HH:mm:ss
 */
fun String.toDate(pattern: String= "yyyy/MM/dd HH:mm:ss"): Date? {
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
