/*
 * Stand-in for a connection of the vendor's Modbus TCP client library (see ModbusClient): a
 * j2mod ModbusTCPMaster on port 502 of the host.
 */
package modbus;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;

public class ModbusConnection {

  private static final int PORT = 502;
  private static final int TIMEOUT = 2000;
  private ModbusTCPMaster master;

  /** connects to the host; without a connection the handlers report NO_TCP_CNX */
  public void open(String host) {
    master = new ModbusTCPMaster(host, PORT, TIMEOUT, false);
    master.setRetries(1);
    reconnect();
  }

  /** reconnects */
  public void reconnect() {
    master.disconnect();
    try {
      master.connect();
    } catch (Exception e) {
      master.disconnect();
    }
  }

  /** closes */
  public void close() {
    if (master != null) master.disconnect();
  }

  /** the transport that handlers read and write through */
  public ModbusTCPMaster getTransport() {
    return master;
  }
}
