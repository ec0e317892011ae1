package jp.privara.lab.passmanager.Extensions

import java.io.BufferedReader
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

/** A value as a CSV field: text with a comma, quote or line break is quoted, its quotes doubled. */
fun Any?.toCsvField(): String {
    val text = toString()
    return if (text.any { it in ",\"\r\n" }) "\"" + text.replace("\"", "\"\"") + "\"" else text
}

/** The fields of a CSV row. A field that starts with a quote runs to its closing quote, "" in it standing for one quote. */
fun String.splitCsv(): List<String> = csvFields().first

/** The next CSV row, over as many lines as a quoted field holds; null at the end. */
fun BufferedReader.readCsvLine(): String? {
    var line = readLine() ?: return null
    while (line.csvFields().second) line += "\n" + (readLine() ?: return line)
    return line
}

/** The fields of a CSV row, and whether its last quoted field is still open. */
private fun String.csvFields(): Pair<List<String>, Boolean> {
    val fields = mutableListOf<String>()
    val field = StringBuilder()
    var quoted = false
    var i = 0
    while (i < length) {
        val c = this[i++]
        when {
            quoted && c == '"' && getOrNull(i) == '"' -> { field.append(c); i++ }
            quoted && c == '"' -> quoted = false
            !quoted && c == '"' && (i == 1 || this[i - 2] == ',') -> quoted = true
            !quoted && c == ',' -> { fields += field.toString(); field.clear() }
            else -> field.append(c)
        }
    }
    fields += field.toString()
    return fields to quoted
}
