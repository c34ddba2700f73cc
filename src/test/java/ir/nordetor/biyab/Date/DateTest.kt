package ir.nordetor.biyab.Date

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DateTest {
    @Test
    fun convertsGregorianToSolarHijri() {
        assertEquals("1400/01/01", Date.convertMiladiToShamsi("2021-03-21"))
        assertEquals("1399/12/30", Date.convertMiladiToShamsi("2021-03-20"))
        assertEquals("1402/10/27", Date.convertMiladiToShamsi("2024-01-17"))
    }
}
