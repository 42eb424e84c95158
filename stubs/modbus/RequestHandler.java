/*
 * Stand-in for a request handler of the vendor's Modbus TCP client library (see ModbusClient):
 * one read request, run by the Poller, that reports each poll to its listeners as "VALUE",
 * "COM_ERROR" or "NO_TCP_CNX" with a PollResult.
 */
package modbus;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.util.BitVector;

public class RequestHandler {

  private static final ModbusClient WRITER = new ModbusClient();
  private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
  private final int requestType;
  private ModbusTCPMaster master;
  private String function;
  private int first;
  private int count;
  private volatile Poller poller;

  public RequestHandler(int firstRow, int requestType) {
    this.requestType = requestType;
  }

  public void setTransport(ModbusTCPMaster transport) {
    master = transport;
  }

  public ModbusTCPMaster getTransport() {
    return master;
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    listeners.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    listeners.removePropertyChangeListener(listener);
  }

  /** sets the read: a function name such as READ_REGISTERS, the first offset and the count */
  public void setRequest(String function, int first, int count) {
    this.function = function;
    this.first = first;
    this.count = count;
  }

  /** registers with the poller */
  public void register(Poller poller) {
    this.poller = poller;
    poller.add(this);
  }

  /** unregisters from the poller */
  public void unregister() {
    Poller p = poller;
    poller = null;
    if (p != null) p.remove(this);
  }

  /** the writer, which takes getTransport() as its first argument */
  public ModbusClient getClient() {
    return WRITER;
  }

  /**
   * runs the request once, or reports COM_ERROR unasked when the connection broke earlier in
   * the cycle; false when the device gave no answer in time or the connection broke
   */
  boolean poll(boolean broken) {
    if (broken) {
      fire("COM_ERROR", null);
      return false;
    }
    if (!master.isConnected()) {
      fire("NO_TCP_CNX", null);
      // the listener may have reconnected; if not, the request has no answer
      if (!master.isConnected()) fire("COM_ERROR", null);
      return true;
    }
    try {
      long[] values = read();
      fire("VALUE", values);
    } catch (ModbusSlaveException e) {
      fire("COM_ERROR", null);
    } catch (ModbusException e) {
      fire("COM_ERROR", null);
      return false;
    }
    return true;
  }

  private long[] read() throws ModbusException {
    long[] values = new long[count];
    if (function.equals("READ_COILS") || function.equals("READ_DISCRETE_INPUTS")) {
      BitVector bits = function.equals("READ_COILS")
          ? master.readCoils(first, count) : master.readInputDiscretes(first, count);
      for (int n = 0; n < count; n++) values[n] = bits.getBit(n) ? 1 : 0;
    } else if (function.startsWith("READ_INT32")) {
      InputRegister[] words = master.readMultipleRegisters(first, 2 * count);
      boolean swap = function.equals("READ_INT32_SWAP");
      for (int n = 0; n < count; n++) {
        long high = words[swap ? 2 * n + 1 : 2 * n].toUnsignedShort();
        long low = words[swap ? 2 * n : 2 * n + 1].toUnsignedShort();
        values[n] = (high << 16) | low;
      }
    } else {
      InputRegister[] words = function.equals("READ_INPUT_REGISTERS")
          ? master.readInputRegisters(first, count) : master.readMultipleRegisters(first, count);
      for (int n = 0; n < count; n++) values[n] = words[n].toUnsignedShort();
    }
    return values;
  }

  private void fire(String event, long[] values) {
    if (poller == null) return;
    listeners.firePropertyChange(event, null, new PollResult(requestType, function, first, count, values));
  }
}
