/*
 * Stand-in for a connection of the vendor's Modbus TCP client library (see e): a j2mod
 * ModbusTCPMaster on port 502 of the host.
 */
package unnamed;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;

public class d {

  private static final int PORT = 502;
  private static final int TIMEOUT = 2000;
  private ModbusTCPMaster master;

  /** connects to the host; without a connection the handlers report NO_TCP_CNX */
  public void a(String host) {
    master = new ModbusTCPMaster(host, PORT, TIMEOUT, false);
    master.setRetries(1);
    a();
  }

  /** reconnects */
  public void a() {
    master.disconnect();
    try {
      master.connect();
    } catch (Exception e) {
      master.disconnect();
    }
  }

  /** closes */
  public void b() {
    if (master != null) master.disconnect();
  }

  /** the transport that handlers read and write through */
  public ModbusTCPMaster a_2() {
    return master;
  }
}
