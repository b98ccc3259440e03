// Stand-in for the analytics host's logger: it writes each line to standard error.
package com.npaw.analytics.utils

object Log {
    val analytics = Logger()

    class Logger {
        fun debug(message: String) = System.err.println(message)
    }
}
