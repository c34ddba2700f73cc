/*
 * Checks Date's Gregorian-to-Solar-Hijri conversion, its day count between two dates and its
 * time-left value, and runs the zone-sensitive checks under a forced default TimeZone.
 */
package ir.nordetor.biyab.Date

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DateTest {
    @Test
    fun convertsGregorianToSolarHijri() {
        assertEquals("1400/01/01", Date.convertMiladiToShamsi("2021-03-21"))
        assertEquals("1399/12/30", Date.convertMiladiToShamsi("2021-03-20"))
        assertEquals("1402/10/27", Date.convertMiladiToShamsi("2024-01-17"))
    }

    /**
     * Swaps the JVM default zone for the block and restores the old one in finally, so a failed
     * assertion or exception cannot leave later tests in another zone.
     */
    private fun <T> inZone(id: String, block: () -> T): T {
        val old = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(id))
        try { return block() } finally { TimeZone.setDefault(old) }
    }

    @Test
    fun daysLeftCountWholeDaysAcrossAClockChange() {
        // New York moves its clocks on in the second week of March
        assertEquals(19, inZone("America/New_York") { Date.getCountOfDays("2099/03/01", "2099/03/20") })
    }

    @Test
    fun timeLeftIsTheSameInAnyZone() {
        val left = inZone("Asia/Tehran") { Date.getResultCompareTime(System.currentTimeMillis() / 1000 + 3600) }
        // An hour ahead, given in seconds, should come back in element 0 as about 3,600,000 ms,
        // with 2 s of slack for the clock moving between the two reads.
        assertTrue(left.toString(), Math.abs(left[0].toLong() - 3_600_000) <= 2000)
    }
}
