/*
 * Pins the weight returned by toInt for each OptionMatcherType constant and checks that
 * getLowerMatch returns the weight of PATH_BEGINNING.
 */
package com.telmerex.dynamiccontent.publication.resolver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class OptionMatcherTypeTest {

    @Test
    void weightsAndLowerMatch() {
        // values() follows declaration order, so reordering the constants breaks this.
        assertArrayEquals(new int[] {1, 10000, 1000, 5000, 10},
                Arrays.stream(OptionMatcherType.values()).mapToInt(OptionMatcherType::toInt).toArray());
        assertEquals(OptionMatcherType.PATH_BEGINNING.toInt(), OptionMatcherType.getLowerMatch());
    }
}
