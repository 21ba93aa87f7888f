/*
 * Checks that Kind.A prints as "A" and hashes like the string "A".
 */
package ij

import org.junit.Assert.assertEquals
import org.junit.Test

class KindTest {

    @Test
    fun nameIsTheSimpleClassNameAndHashesAsIt() {
        assertEquals("A", Kind.A.toString())
        assertEquals("A".hashCode(), Kind.A.hashCode())
    }
}
