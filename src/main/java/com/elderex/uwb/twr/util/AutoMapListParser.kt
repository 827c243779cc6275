/*
 * Turns a text response into UwbAutoMapListRow records. It keeps only the text after the
 * uwb_auto_map_list header line, then consumes one CRLF-terminated line per pass. For each line it
 * drops everything up to the first four-space run, splits on single spaces and parses eight
 * fields, all as hex except the third. The only state is the shrinking chunk string.
 */
package com.elderex.uwb.twr.util

import com.elderex.uwb.twr.model.UwbAutoMapListRow

object AutoMapListParser {
    const val TAG = "AutoMapListParser"
    const val TERMINATOR = "\r\n"
    const val BREAK = " "
    const val TAB = "    "

    /**
     * Parses the rows that follow the `uwb_auto_map_list` line of a response.
     * Rows whose address is zero are skipped.
     */
    fun parse(hexStringData: String): List<UwbAutoMapListRow> {
        // If the header line is missing, the empty default returns an empty list.
        var chunk = hexStringData.substringAfter("uwb_auto_map_list$TERMINATOR", "")
        if (chunk.isEmpty()) return mutableListOf()

        val rows: MutableList<UwbAutoMapListRow> = mutableListOf()
        while (chunk.isNotEmpty()) {
            val line = chunk.substringBefore(TERMINATOR).substringAfter(TAB)
            val row = line.split(BREAK).map { it.trim() }
            // The address is read as hex, so a row whose address is 0000 is left out.
            if (row[1].toLong(16) != 0L) {
                rows.add(
                    UwbAutoMapListRow(
                        row[0].toInt(16),
                        row[1].trim(),
                        row[2].toInt(),
                        row[3].toLong(16),
                        row[4].toInt(16),
                        row[5].toInt(16),
                        row[6].toLong(16),
                        row[7].toLong(16)
                    )
                )
            }
            // Moves past the current line by finding its text followed by CRLF. A final line
            // without CRLF yields an empty string and ends the loop.
            chunk = chunk.substringAfter("$line$TERMINATOR", "")
        }

        return rows
    }
}
