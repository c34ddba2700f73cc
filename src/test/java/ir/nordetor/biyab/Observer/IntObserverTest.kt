/*
 * Checks that IntObserver.getInstance gives one shared channel per name, that adding the same
 * observer twice still delivers a value once, that another channel's observer hears nothing and
 * that removal stops delivery.
 */
package ir.nordetor.biyab.Observer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class IntObserverTest {
    private class Recorder : IntObserver.IntDataObserver {
        val values = ArrayList<Int>()
        override fun onDataChanged(intData: Int) {
            values.add(intData)
        }
    }

    @Test
    fun eachNamedChannelTellsOnlyItsObservers() {
        val a = Recorder()
        val b = Recorder()
        assertSame(IntObserver.getInstance("testA"), IntObserver.getInstance("testA"))
        IntObserver.getInstance("testA").addObserver(a)
        // The second add of the same observer must not make 3 arrive twice.
        IntObserver.getInstance("testA").addObserver(a)
        IntObserver.getInstance("testB").addObserver(b)
        IntObserver.getInstance("testA").informObservers(3)
        IntObserver.getInstance("testA").removeObserver(a)
        // a was removed, so 4 is not recorded.
        IntObserver.getInstance("testA").informObservers(4)
        assertEquals(listOf(3), a.values)
        assertEquals(emptyList<Int>(), b.values)
    }
}
