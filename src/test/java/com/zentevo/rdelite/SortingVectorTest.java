/*
 * Checks that SortingVector.sort orders its Integer elements ascending in place and keeps
 * duplicates, for shuffled, sorted, reversed, single and empty input.
 */
package com.zentevo.rdelite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SortingVectorTest {

  /**
   * Loads the values, sorts the vector itself and returns its elements as a list, so equality also
   * checks the count.
   */
  private static List<Object> sorted(Integer... values) {
    SortingVector v = new SortingVector();
    v.addAll(Arrays.asList(values));
    v.sort();
    return Arrays.asList(v.toArray());
  }

  @Test
  void sortsIntegersInPlaceKeepingRepeats() {
    assertEquals(Arrays.asList(1, 3, 3, 5, 9, 10), sorted(5, 3, 10, 9, 3, 1));
    assertEquals(Arrays.asList(1, 2, 3), sorted(1, 2, 3));
    assertEquals(Arrays.asList(1, 2, 3), sorted(3, 2, 1));
    assertEquals(Arrays.asList(7), sorted(7));
    assertEquals(Arrays.asList(), sorted());
  }
}
