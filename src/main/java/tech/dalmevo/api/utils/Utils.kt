package tech.dalmevo.api.utils

import java.io.ByteArrayOutputStream

class Utils {
    companion object {
        // Base64 Characters
        private val BASE64_SET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

        // Base64 Characters and the extra marking character ([^=BASE64_SET])
        private val RX_BASE64_CLEANR = "[^=$BASE64_SET]".toRegex()



        /**
         * Standard padded Base64 of the bytes. Empty input gives an empty string. Example: "Ma"
         * (0x4D 0x61) packs to 0x4D6100, which emits "TWE" and then one '='.
         */
        fun encodeBase64(value: ByteArray): String {
            // Base64 alphabet
            val asciiSet = ('A'..'Z') + ('a'..'z') + ('0'..'9') + '+' + '/'
            val charset = asciiSet.toCharArray()
            // Create outputstream
            val os = ByteArrayOutputStream()
            // Position in input array
            var ii = 0
            // Counts the missing bytes in a 3-byte group. Only the final group can be short, so
            // this ends at 0, 1 or 2 and sets the number of '=' written.
            var nullcount = 0
            while (ii < value.size) {
                // Convert 3 bytes into a 24-bit int
                var buffer = (value[ii].toInt() and 0xff).shl(16) and 0x00ffffff

                // Check for null fields
                if (ii + 1 < value.size)
                // Same block as before but shifting 2 bytes (16 bits)
                    buffer = buffer or ((value[ii + 1].toInt() and 0xff).shl(8))
                else
                    nullcount++ // Added a null field

                if (ii + 2 < value.size)
                // Same block as before but shifting 1 byte (8 bits)
                    buffer = buffer or ((value[ii + 2].toInt() and 0xff))
                else
                    nullcount++

                // Bit-shift the buffer by 6 bits, checking for null conditions
                for (jj in 0 until 4 - nullcount) {
                    // The mask takes bits 18-23. The shift below moves the next 6 bits into place,
                    // and bits pushed above bit 23 are masked off.
                    os.write(charset[(buffer and 0x00fc0000).shr(18)].toInt())
                    buffer = buffer.shl(6)
                }

                ii += 3
            }

            // Put '=' for null constant
            for (jj in 0 until nullcount)
                os.write(61) // Write padding char '='
            return os.toString()
        }
    }
}
