package com.zentevo.etg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zentevo.rdelite.RdvModel;
import com.zentevo.rdelite.RdvView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RdeModbusAdapterTest {

  /** address, type, format of each row */
  static final String[][] ROWS = {
      {"%MW10", "INT", "DECIMAL"}, {"%MW20", "INT", ""}, {"40005", "DINT", "DECIMAL"},
      {"%MW11", "INT", ""}, {"%M3", "BOOL", "BOOLEAN"}, {"40011", "INT", ""},
      {"%MW12", "INT", ""}, {"%MW13", "BOOL", ""}, {"", "", ""}};
  /**
   * One slot per row; only status-column writes are kept, so a slot stays null unless the adapter
   * wrote a status for that row.
   */
  final String[] status = new String[ROWS.length];
  final RdeModbusAdapter adapter = new RdeModbusAdapter();

  @BeforeEach
  void bind() {
    // Puts ModbusAddress in the false mode, where 40011 and %MW10 both land on register offset 10,
    // as the grouping test expects.
    new ModbusAddress("", false);
    adapter.setModel(new RdvModel() {
      public String getTcpAddress() { return "localhost"; }
      public int getRate() { return 100; }
      // Row nodes are the row indexes, which getModelCellValue casts back to index ROWS; any
      // column other than address, type and format reads as empty.
      public Object getModelRowNode(int j) { return j; }
      public String getModelCellValue(Object row, String column) {
        int c = column.equals("address") ? 0 : column.equals("type") ? 1 : column.equals("format") ? 2 : -1;
        return c < 0 ? "" : ROWS[(Integer) row][c];
      }
      public int getColumnCount() { return 8; }
      public int getNumberColumnValue() { return RdeETG.VALUE_COLUMN; }
      public int getRowCount() { return ROWS.length; }
    });
    adapter.setView(new RdvView() {
      public String getViewCellValue(int row, int column) { return ""; }
      public void setViewCellValue(int row, int column, String text) {
        if (column == RdeETG.STATUS_COLUMN) status[row] = text;
      }
      public void displayStats(String left, String middle, String right) {}
      public void message(String message) {}
    });
    // init runs first, then bindModelToModbus builds the handlers map and requestCount that the
    // tests inspect.
    adapter.init();
    adapter.bindModelToModbus();
  }

  @Test
  void groupsConsecutiveOffsetsIntoOneRequestEach() {
    // registers 10, 10, 11, 12 and 20 make two runs; the DINT and the coil one each
    assertEquals(4, adapter.requestCount);
    // Handlers are keyed as "0", the function name and the offset; each offset of one consecutive
    // run maps to the same handler object. Offset 13 has no handler because its BOOL row is
    // refused.
    Object run = adapter.handlers.get("0register10");
    assertSame(run, adapter.handlers.get("0register11"));
    assertSame(run, adapter.handlers.get("0register12"));
    assertNotSame(run, adapter.handlers.get("0register20"));
    assertEquals(null, adapter.handlers.get("0register13"));
    assertEquals("Not supported", status[7]);
    assertEquals("", status[0]);
    assertEquals("", status[8]);
  }

  /**
   * Returns the message of the exception that write throws for this value on this row; the test
   * fails if write does not throw.
   */
  private String refusal(int row, String value) {
    return assertThrows(Exception.class, () -> adapter.write(row, value)).getMessage();
  }

  @Test
  void refusesValuesOutOfRangeOfTheRowType() {
    // Row 0 is an INT word: 65536, a negative number and non-numeric text all get the same 16-bit
    // message.
    String word = "Invalid value to write, only unsigned 16 bits value authorized (0 to 65535)";
    assertEquals(word, refusal(0, "65536"));
    assertEquals(word, refusal(0, "-1"));
    assertEquals(word, refusal(0, "ten"));
    assertEquals("Invalid value to write, only unsigned 32 bits value authorized (0 to 4294967295)",
        refusal(2, "4294967296"));
    // Row 4 is the %M3 coil, and row 7 is the BOOL on %MW13, whose type the adapter does not
    // support.
    assertEquals("Invalid value to write, only 0 or 1 authorized", refusal(4, "2"));
    assertEquals("Can't write this kind of value", refusal(7, "1"));
  }
}
