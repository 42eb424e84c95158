/*
 * Checks how ModbusAddress turns address text into a type number and an offset, and how it refuses
 * bad text. It also checks which data types, formats and function names it allows for each kind of
 * address. Calling the two-argument constructor sets a mode that later parses read, so the tests
 * set that mode explicitly and reset it afterwards.
 */
package com.zentevo.etg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ModbusAddressTest {

  /**
   * Runs after each test, so a test that switches to the true mode leaves the false mode (in which
   * %MW10 parses to offset 10) for the next test.
   */
  @AfterEach
  void oneBased() {
    new ModbusAddress("", false);
  }

  /**
   * Joins the type and the offset text with a colon; refused text comes back as type 0 with empty
   * offset text, that is "0:".
   */
  private static String parsed(String text) {
    ModbusAddress a = new ModbusAddress(text);
    return a.getType() + ":" + a.offsetText();
  }

  @Test
  void parsesEachKindOfAddressToTypeAndOffset() {
    new ModbusAddress("", false);
    assertEquals("1:10", parsed("%mw10"));
    assertEquals("2:4", parsed("%MD4"));
    assertEquals("3:3", parsed("%M3"));
    assertEquals("4:0", parsed("40001"));
    assertEquals("5:4", parsed("00005"));
    // In the true mode %MW offsets count from one, so %MW10 gives 9, while 40001 still gives
    // offset 0.
    new ModbusAddress("", true);
    assertEquals("1:9", parsed("%MW10"));
    assertEquals("4:0", parsed("40001"));
  }

  @Test
  void refusesMalformedAndOutOfRangeAddresses() {
    for (String bad : new String[] {"", "%", "XYZ", "%X1", "%MW", "30001", "40000", "%MW65536", "%MW0x1"})
      assertEquals("0:", parsed(bad), bad);
    // 65535 is the highest %MW offset accepted; 65536 in the list above is refused.
    assertEquals("1:65535", parsed("%MW65535"));
  }

  @Test
  void fitsTypesToAddressesAndPicksTheFunction() {
    // fitsType accepts DINT on a word address while isCompatible refuses DINT with DECIMAL there,
    // and functionFor gives an empty name when the format does not suit the type.
    ModbusAddress word = new ModbusAddress("%MW10");
    assertTrue(word.fitsType("DINT", ""));
    assertFalse(word.isCompatible("DINT", "DECIMAL"));
    assertEquals("register", word.functionFor("INT", "DECIMAL"));
    assertEquals("", word.functionFor("INT", "BOOLEAN"));
    ModbusAddress bit = new ModbusAddress("%M3");
    assertTrue(bit.fitsType("EBOOL", "BOOLEAN"));
    assertFalse(bit.isCompatible("EBOOL", "BOOLEAN"));
    assertEquals("coil", bit.functionFor("BOOL", ""));
    ModbusAddress holding = new ModbusAddress("40005");
    assertEquals("int32swap", holding.functionFor("DINT", "DECIMAL"));
    assertArrayEquals(new String[] {"INT", "DINT"}, holding.typeChoices());
    assertEquals("int32swap", new ModbusAddress("%MD2").functionFor("DINT", ""));
    assertFalse(new ModbusAddress("00001").fitsType("EBOOL", ""));
    assertArrayEquals(new String[] {}, new ModbusAddress("XYZ").formatChoices());
  }
}
