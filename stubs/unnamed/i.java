/*
 * Stand-in for the poll result of the vendor's Modbus TCP client library (see e): what one
 * read request of a handler h returned.
 */
package unnamed;

public class i {

  private final int requestType;
  private final String function;
  private final int first;
  private final int count;
  private final long[] values;

  i(int requestType, String function, int first, int count, long[] values) {
    this.requestType = requestType;
    this.function = function;
    this.first = first;
    this.count = count;
    this.values = values;
  }

  public int a() {
    return requestType;
  }

  /** the function name, such as READ_REGISTERS */
  public String a_2() {
    return function;
  }

  /** the first offset */
  public int c() {
    return first;
  }

  public int b() {
    return count;
  }

  /** the values read, one for each offset */
  public long[] a_3() {
    return values;
  }
}
