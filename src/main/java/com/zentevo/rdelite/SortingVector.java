/*
 * Sorts its Integer elements ascending, in place, with a recursive quicksort that uses the last
 * element of each range as pivot; any other element type fails with ClassCastException.
 */
package com.zentevo.rdelite;

import java.util.Vector;

/**
 * Vector of Integer values with an in-place quicksort method.
 */

public class SortingVector extends Vector {

  public void sort() {
    quickSort(0, this.size() - 1);
  }

  private void quickSort(int left, int right) {
    if (right > left) {
      // The i scan always halts by right, because the pivot is not less than itself.
      Object o1 = this.elementAt(right);
      int i = left - 1;
      int j = right;
      while (true) {
        while (less(this.elementAt(++i), o1));
        while ((j > 0) && !lessOrEqual(this.elementAt(--j), o1));
        if (i >= j) break;
        swap(i, j);
      }
      // Moves the pivot into slot i, the first element found not less than it, then sorts each
      // side.
      swap(i, right);
      quickSort(left, i - 1);
      quickSort(i + 1, right);
    }
  }

  private void swap(int a, int b) {
    Object t = this.elementAt(a);
    setElementAt(this.elementAt(b), a);
    setElementAt(t, b);
  }

  private boolean less(Object a, Object b) {
    if ((Integer) a < (Integer) b) {
      return true;
    } else {
      return false;
    }
  }

  private boolean lessOrEqual(Object a, Object b) {
    if ((Integer) a <= (Integer) b) {
      return true;
    } else {
      return false;
    }
  }
}
