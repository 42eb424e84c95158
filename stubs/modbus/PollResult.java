/*
 * Stand-in for the poll result of the vendor's Modbus TCP client library (see ModbusClient):
 * what one read request of a RequestHandler returned.
 */
package modbus;

public class PollResult {

  private final int requestType;
  private final String function;
  private final int first;
  private final int count;
  private final long[] values;

  PollResult(int requestType, String function, int first, int count, long[] values) {
    this.requestType = requestType;
    this.function = function;
    this.first = first;
    this.count = count;
    this.values = values;
  }

  public int getRequestType() {
    return requestType;
  }

  /** the function name, such as READ_REGISTERS */
  public String getFunction() {
    return function;
  }

  /** the first offset */
  public int getFirst() {
    return first;
  }

  public int getCount() {
    return count;
  }

  /** the values read, one for each offset */
  public long[] getValues() {
    return values;
  }
}
