package tech.dalmevo.kit.ui.util

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class YuvImageUtilsTest {

    /** 4x2 NV21 frame: Y rows 0 1 2 3 / 4 5 6 7, then one row of VU pairs (10, 11) (12, 13). */
    private val frame = byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13)

    @Test
    fun rotatesClockwiseKeepingVuPairs() {
        // 90 and 270 give a 2x4 frame.
        assertArrayEquals(byteArrayOf(4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 12, 13), YuvImageUtils.rotateYUV420Degree90(frame, 4, 2))
        assertArrayEquals(byteArrayOf(7, 6, 5, 4, 3, 2, 1, 0, 12, 13, 10, 11), YuvImageUtils.rotateYUV420Degree180(frame, 4, 2))
        assertArrayEquals(byteArrayOf(3, 7, 2, 6, 1, 5, 0, 4, 12, 13, 10, 11), YuvImageUtils.rotateYUV420Degree270(frame, 4, 2))
    }
}
