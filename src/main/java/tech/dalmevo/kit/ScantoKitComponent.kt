package tech.dalmevo.kit

import android.content.Context

/**
 * Holds the kit's application context from ScantoKit.init on.
 */
object ScantoKitComponent {
    lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
