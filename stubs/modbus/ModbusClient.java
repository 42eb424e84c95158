/*
 * Stand-in for the vendor's Modbus TCP client library, with ModbusConnection,
 * RequestHandler, PollResult and Poller, handing on to j2mod's ModbusTCPMaster. ModbusClient
 * makes connections and writes values for the handlers.
 */
package modbus;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.BitVector;

public class ModbusClient {

  /** makes a connection */
  public static ModbusConnection newConnection() {
    return new ModbusConnection();
  }

  /** writes count 16-bit registers from offset */
  public void writeRegisters(ModbusTCPMaster master, int offset, int count, long[] values) throws ModbusException {
    Register[] registers = new Register[count];
    for (int n = 0; n < count; n++) registers[n] = new SimpleRegister((int) values[n]);
    master.writeMultipleRegisters(offset, registers);
  }

  /** writes count 32-bit values from offset, two registers each, the low word first when swap */
  public void writeInt32(ModbusTCPMaster master, int offset, int count, long[] values, boolean swap)
      throws ModbusException {
    Register[] registers = new Register[2 * count];
    for (int n = 0; n < count; n++) {
      int high = (int) (values[n] >>> 16) & 0xFFFF;
      int low = (int) values[n] & 0xFFFF;
      registers[2 * n] = new SimpleRegister(swap ? low : high);
      registers[2 * n + 1] = new SimpleRegister(swap ? high : low);
    }
    master.writeMultipleRegisters(offset, registers);
  }

  /** writes count coils from offset, each value 0 or 1 */
  public void writeCoils(ModbusTCPMaster master, int offset, int count, long[] values) throws ModbusException {
    BitVector bits = new BitVector(count);
    for (int n = 0; n < count; n++) bits.setBit(n, values[n] != 0);
    master.writeMultipleCoils(offset, bits);
  }
}
