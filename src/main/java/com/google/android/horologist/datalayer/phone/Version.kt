/*
 * Holds a dotted numeric version that orders its parts left to right. For example, 1.2 is less
 * than 1.10, and 1.2 is less than 1.2.0.
 */
package com.google.android.horologist.datalayer.phone

data class Version(val inputVersion: List<Int>) :
    Comparable<Version> {

    override fun compareTo(other: Version): Int {
        for ((left, right) in this.inputVersion.zip(other.inputVersion)) {
            val compare = left.compareTo(right)
            if (compare != 0) return compare
        }

        // When all shared parts are equal, the longer list is greater.
        return this.inputVersion.size.compareTo(other.inputVersion.size)
    }

    companion object {
        /**
         * Returns null when the text is not digits joined by single dots, such as "1.a" or "1.". A
         * part too large for Int makes toInt throw NumberFormatException.
         */
        fun parse(version: String) =
            if ("""[0-9]+(\.[0-9]+)*""".toRegex().matches(version)) Version(
                version.split(
                    "."
                )
                    .map { it.toInt() }
            )
            else null
    }
}
