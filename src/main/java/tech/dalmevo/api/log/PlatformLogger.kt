package tech.dalmevo.api.log

/**
 * Where ScantoApi writes its log lines. The default bodies print to standard output.
 */
interface PlatformLogger {
    fun log(tag: String, text: String) {
        println("$tag: $text")
    }

    fun logException(tag: String, text: String, exception: Throwable?) {
        println("$tag: $text ${exception ?: ""}")
    }
}
