/*
 * Lists the bundled licence and notice texts and reads one of them from the app assets as text.
 * Each entry pairs a display title with a file name under licenses/.
 */
package app.garrania.android

import android.content.Context

object OpenSourceNotices {
    data class Entry(val title: String, val asset: String)

    /**
     * read accepts only members of this list, so a new notice file needs an entry here.
     */
    val entries = listOf(
        Entry("AndroidX and Android apksig", "ANDROIDX-NOTICES.txt"),
        Entry("Apache License 2.0", "Apache-2.0.txt"),
        Entry("Database and OpenSSL notices", "DATABASE-NOTICES.txt"),
        Entry("Additional dependency notices · 1 of 7", "DEPENDENCY-NOTICES-01.txt"),
        Entry("Additional dependency notices · 2 of 7", "DEPENDENCY-NOTICES-02.txt"),
        Entry("Additional dependency notices · 3 of 7", "DEPENDENCY-NOTICES-03.txt"),
        Entry("Additional dependency notices · 4 of 7", "DEPENDENCY-NOTICES-04.txt"),
        Entry("Additional dependency notices · 5 of 7", "DEPENDENCY-NOTICES-05.txt"),
        Entry("Additional dependency notices · 6 of 7", "DEPENDENCY-NOTICES-06.txt"),
        Entry("Additional dependency notices · 7 of 7", "DEPENDENCY-NOTICES-07.txt"),
        Entry("OpenSSL 3.5.9 licence", "OPENSSL-3.5.9-LICENSE.txt"),
        Entry("ring 0.17.14 notices", "RING-0.17.14-NOTICES.txt"),
        Entry("prirorel platform verifier · Apache", "PRIROREL-PLATFORM-VERIFIER-APACHE.txt"),
        Entry("prirorel platform verifier · MIT", "PRIROREL-PLATFORM-VERIFIER-MIT.txt"),
    )

    fun read(context: Context, entry: Entry): String {
        /**
         * Entry is a data class, so any value-equal copy passes; any other entry throws
         * IllegalArgumentException.
         */
        require(entry in entries)
        val bytes = context.assets.open("licenses/${entry.asset}").use {
            // The bound passed to readBounded is 256 * 1024 = 262,144 bytes.
            readBounded(it, 256 * 1024)
        }
        /**
         * The bytes are decoded as UTF-8, so each asset is expected to be UTF-8 text.
         */
        return bytes.toString(Charsets.UTF_8)
    }
}
