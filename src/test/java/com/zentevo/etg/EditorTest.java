/*
 * Tests the editor on the local rdt.zip in the working directory, with no device. The tests cover
 * loading, table and row editing, copy and paste, the rate field and saving. Before each test,
 * other.zip is deleted and rdt.zip is rewritten with the Motors and Pumps tables, so every test
 * starts from the same file. After each test, all windows are disposed. Tree index 0 is always the
 * built-in Empty table, and the file's tables follow in order.
 */
package com.zentevo.etg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Local editing, on ./rdt.zip in the working directory. */
class EditorTest {

  Editor ed;

  @BeforeEach
  void files() throws Exception {
    new File("other.zip").delete();
    Editor.writeZip("rdt.zip", Editor.MOTORS, Editor.PUMPS);
  }

  @AfterEach
  void close() {
    for (Frame frame : Frame.getFrames()) frame.dispose();
  }

  /** starts on ./rdt.zip, with Motors selected */
  private void motors() throws Exception {
    // Editor.start loads ./rdt.zip, and tree index 1 is then Motors.
    ed = Editor.start();
    ed.select("treeView", 1);
  }

  /**
   * Enters an address into column1 with Enter, then compares the items offered by the type choice
   * (column2) and the format choice (column4), each joined with single spaces.
   */
  private void choices(String address, String types, String formats) throws Exception {
    ed.enter("column1", address);
    Object type = ed.find("column2"), format = ed.find("column4");
    String t = "", f = "";
    // Each item adds a trailing space that trim then removes, so an empty list compares equal to
    // "".
    for (Object item : ed.rde.getItems(type)) t += ed.rde.getString(item, "text") + " ";
    for (Object item : ed.rde.getItems(format)) f += ed.rde.getString(item, "text") + " ";
    assertEquals(types, t.trim());
    assertEquals(formats, f.trim());
  }

  @Test
  void startsAloneOrWithTheFileTables() throws Exception {
    // With no file, main opens only Empty, shows the file error, and defaults the address to
    // localhost:rdt.zip. main is then run again once the file exists.
    new File("rdt.zip").delete();
    ed = Editor.main();
    assertArrayEquals(new String[] {"Empty"}, ed.tables());
    assertEquals("./rdt.zip (No such file or directory)", ed.text("message"));
    assertEquals("localhost:rdt.zip", ed.text("tcpAddress"));
    Editor.writeZip("rdt.zip", Editor.MOTORS, Editor.PUMPS);
    assertArrayEquals(new String[] {"Empty", "Motors", "Pumps"}, Editor.main().tables());
  }

  @Test
  void anEmptyOrALargeTableFileLoads() throws Exception {
    // This writes a zip whose rdt.xml entry is stored with a size and CRC of zero. The timeout
    // fails the test if loading this empty entry never ends, and loading must leave only Empty.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("rdt.zip"))) {
      ZipEntry empty = new ZipEntry("rdt.xml");
      empty.setMethod(ZipEntry.STORED);
      empty.setSize(0);
      empty.setCrc(0);
      zip.putNextEntry(empty);
    }
    assertArrayEquals(new String[] {"Empty"}, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Editor.start().tables()));
    // 30 tables of 32 rows each, every row with a unique name. The tree shows them plus Empty,
    // which makes 31.
    String[] tables = new String[30];
    for (int t = 0; t < tables.length; t++) {
      String[] rows = new String[32];
      for (int r = 0; r < rows.length; r++) rows[r] = Editor.row(UUID.randomUUID().toString(), "%MW" + r, "INT", "DECIMAL");
      tables[t] = Editor.table("T" + t, "100", rows);
    }
    Editor.writeZip("rdt.zip", tables);
    assertEquals(31, Editor.start().tables().length);
  }

  @Test
  void selectingATableShowsItsRowsAndRate() throws Exception {
    motors();
    // Motors has three named rows, but the table view always holds 32 rows.
    assertEquals(32, ed.rde.getCount(ed.find("tableView")));
    assertEquals("speed", ed.cell(0, 0));
    assertEquals("%M3", ed.cell(2, RdeETG.ADDRESS_COLUMN));
    assertEquals("BOOLEAN", ed.cell(2, RdeETG.FORMAT_COLUMN));
    // The rate field shows the selected table's rate from the file: 500 for Motors and 200 for
    // Pumps.
    assertEquals("500", ed.text("rateField"));
    ed.select("treeView", 2);
    assertEquals("flow", ed.cell(0, 0));
    assertEquals("200", ed.text("rateField"));
  }

  @Test
  void theEditPanelLoadsTheSelectedRowLockedWhenNamed() throws Exception {
    // showEditPanel toggles the panel, so the second call at the end closes it and editTable
    // disappears.
    motors();
    ed.rde.showEditPanel();
    assertNotNull(ed.find("editTable"));
    assertEquals("speed", ed.text("column0"));
    assertEquals("%MW10", ed.text("column1"));
    // A named row keeps its address locked. On an unnamed row only the address is enabled, while
    // the name and the value stay disabled.
    assertFalse(ed.rde.getBoolean(ed.find("column1"), "enabled"));
    ed.select("tableView", 5);
    assertEquals("", ed.text("column0"));
    assertTrue(ed.rde.getBoolean(ed.find("column1"), "enabled"));
    assertFalse(ed.rde.getBoolean(ed.find("column0"), "enabled"));
    assertFalse(ed.rde.getBoolean(ed.find("column3"), "enabled"));
    ed.rde.showEditPanel();
    assertNull(ed.find("editTable"));
  }
  @Test
  void anAddressFillsTheTypeAndFormatChoices() throws Exception {
    motors();
    ed.rde.showEditPanel();
    ed.select("tableView", 5);
    // A %MW address offers only INT, and a 4xxxx address offers INT or DINT. %m3 shows that letter
    // case doesn't matter. An unknown address empties both lists and shows the error message.
    choices("%MW10", "INT", "DECIMAL");
    choices("40001", "INT DINT", "DECIMAL");
    choices("%m3", "BOOL", "BOOLEAN");
    assertEquals("", ed.text("message"));
    choices("XYZ", "", "");
    assertEquals("Invalid address", ed.text("message"));
  }

  @Test
  void okStoresTheRowResetReloadsItAndATakenNameIsRefused() throws Exception {
    motors();
    ed.rde.showEditPanel();
    ed.select("tableView", 5);
    ed.enter("column1", "%mw20");
    // The format is chosen both by its index and by its text, as a pick from the list would set
    // it.
    ed.rde.setInteger(ed.find("column4"), "selected", 0);
    ed.rde.setString(ed.find("column4"), "text", "DECIMAL");
    ed.fire(ed.find("okButton"), "action");
    // The stored address is upper-cased from %mw20, the type is derived as INT, and readOnly is
    // false.
    assertEquals("%MW20", ed.rde.getModelCellValue(5, RdeETG.ADDRESS_COLUMN));
    assertEquals("INT", ed.cell(5, RdeETG.TYPE_COLUMN));
    assertEquals("false", ed.rde.getModelCellValue(5, RdeETG.READONLY_COLUMN));
    ed.rde.setString(ed.find("column1"), "text", "%MW99");
    // Reset discards the typed %MW99 and reloads the stored row.
    ed.fire(ed.find("resetButton"), "action");
    assertEquals("%MW20", ed.text("column1"));

    ed.select("tableView", 0);
    // OK on an unchanged named row keeps its format as DECIMAL.
    ed.fire(ed.find("okButton"), "action");
    assertEquals("DECIMAL", ed.rde.getModelCellValue(0, RdeETG.FORMAT_COLUMN));

    ed.select("tableView", 1);
    ed.rde.execCopy();
    ed.select("tableView", 6);
    ed.rde.showPastDialog();                   // "level" is taken: the panel shows it to rename
    assertEquals("level", ed.text("column0"));
    // Confirming a pasted row whose name the table already has is refused, and row 6 stays empty.
    ed.fire(ed.find("okButton"), "action");
    assertEquals("Variable level already existing in the database", ed.text("message"));
    assertEquals("", ed.rde.getModelCellValue(6, 0));
  }

  @Test
  void aNewRowKeepsThirtyTwoRowsUntilTheLastIsNamed() throws Exception {
    motors();
    // Naming row 31 fills the table, so a new row is refused and the last row is kept. Once that
    // name is cleared, the new row goes in after the selected row 0, pushing level down to row 2.
    // The table keeps 32 rows, and the edit panel opens with focus on the address field.
    ed.rde.setModelCellValue(31, 0, "last");
    ed.select("tableView", 0);
    ed.rde.showNewDialog();
    assertEquals("Number of max lines reach", ed.dialogMessage());
    assertEquals("last", ed.rde.getModelCellValue(31, 0));
    ed.rde.setModelCellValue(31, 0, "");
    ed.select("tableView", 0);
    ed.rde.showNewDialog();
    assertEquals(32, ed.rde.getRowCount());
    assertEquals("", ed.cell(1, 0));
    assertEquals("level", ed.cell(2, 0));
    assertNotNull(ed.find("editTable"));
    assertEquals(ed.find("column1"), ed.rde.getFocusOwner());
  }

  @Test
  void aRowIsDeletedAfterTheConfirmation() throws Exception {
    motors();
    ed.select("tableView", 0);
    ed.rde.showDeleteDialog();
    // The dialog has no fields, so this only clicks its OK button.
    ed.ok("deleteRowDialog");
    assertNull(ed.find("deleteRowDialog"));
    // The rows below move up and the count stays at 32.
    assertEquals("level", ed.cell(0, 0));
    assertEquals(32, ed.rde.getRowCount());
  }

  @Test
  void aCopiedRowIsPastedOntoAnother() throws Exception {
    motors();
    ed.select("tableView", 2);
    ed.rde.execCopy();
    ed.select("treeView", 2);
    // This pastes onto row 3 of Pumps, which has no row named run. The name and address are copied
    // in and the edit panel stays closed.
    ed.select("tableView", 3);
    ed.rde.showPastDialog();
    assertEquals("run", ed.cell(3, 0));
    assertEquals("%M3", ed.rde.getModelCellValue(3, RdeETG.ADDRESS_COLUMN));
    assertNull(ed.find("editTable"));
  }

  @Test
  void aNewTableNeedsAName() throws Exception {
    motors();
    // With focus on the tree, New makes a table instead of a row. An empty name is refused. Valves
    // goes in after the selected Motors, with 32 rows and a rate of 1000.
    ed.rde.requestFocus(ed.find("treeView"));
    ed.rde.showNewDialog();
    ed.ok("newTableDialog", "tableName", "");
    assertEquals("Table name can't be null", ed.dialogMessage());
    ed.ok("newTableDialog", "tableName", "Valves");
    assertArrayEquals(new String[] {"Empty", "Motors", "Valves", "Pumps"}, ed.tables());
    assertEquals(32, ed.rde.getRowCount());
    assertEquals("1000", ed.text("rateField"));
  }

  @Test
  void aTableIsRenamedButNotTheFirst() throws Exception {
    ed = Editor.start();
    ed.rde.showRenameTableDialog();
    // Right after start, the rename targets the first table, Empty, and is refused.
    assertEquals("Forbiden to rename this table", ed.dialogMessage());
    ed.select("treeView", 2);
    ed.rde.showRenameTableDialog();
    ed.ok("renameTableDialog", "tableName", "Pumps 2");
    assertArrayEquals(new String[] {"Empty", "Motors", "Pumps 2"}, ed.tables());
  }

  @Test
  void aTableIsDeletedAfterTheConfirmationButNotTheFirst() throws Exception {
    ed = Editor.start();
    ed.rde.requestFocus(ed.find("treeView"));
    ed.rde.showDeleteDialog();
    assertEquals("Forbiden to delete this table", ed.dialogMessage());
    ed.select("treeView", 1);
    ed.rde.showDeleteDialog();
    assertEquals("Delete table Motors", ed.rde.getString(ed.rde.find(ed.find("deleteTableDialog"), "label"), "text"));
    ed.ok("deleteTableDialog");
    assertArrayEquals(new String[] {"Empty", "Pumps"}, ed.tables());
  }

  @Test
  void aCopiedTableIsPastedUnderANewName() throws Exception {
    motors();
    // Because the tree holds the selection, copy takes the whole Motors table. Its rows and rate
    // come with it into the pasted copy.
    ed.rde.execCopy();
    ed.rde.showPastDialog();
    ed.ok("pasteTableDialog", "tableName", "Motors 2");
    assertArrayEquals(new String[] {"Empty", "Motors", "Motors 2", "Pumps"}, ed.tables());
    assertEquals("speed", ed.cell(0, 0));
    assertEquals("500", ed.text("rateField"));
  }

  @Test
  void theRateTakesOnlyPositiveNumbers() throws Exception {
    motors();
    // The entered rate is kept with its table across switches. abc, 0 and -5 are each refused, and
    // the field goes back to 250. Losing focus without Enter also puts back 250.
    ed.enter("rateField", "250");
    assertEquals(250, ed.rde.getRate());
    ed.select("treeView", 2);
    ed.select("treeView", 1);
    assertEquals("250", ed.text("rateField"));
    for (String bad : new String[] {"abc", "0", "-5"}) {
      ed.enter("rateField", bad);
      assertEquals("Invalid character, only numeric positive value accepted", ed.text("message"));
      assertEquals("250", ed.text("rateField"));
    }
    ed.rde.setString(ed.find("rateField"), "text", "77");
    ed.fire(ed.find("rateField"), "focuslost");
    assertEquals("250", ed.text("rateField"));
  }

  @Test
  void savedTablesComeBackOnRestart() throws Exception {
    motors();
    ed.enter("rateField", "300");
    ed.rde.showSaveDialog();
    // With a local address, save writes rdt.zip without a dialog. After a restart, the rate of 300
    // and the row types come back from the file.
    try (ZipFile zip = new ZipFile("rdt.zip")) {
      assertNotNull(zip.getEntry("rdt.xml"));
    }
    ed = Editor.start();
    assertArrayEquals(new String[] {"Empty", "Motors", "Pumps"}, ed.tables());
    ed.select("treeView", 1);
    assertEquals(32, ed.rde.getRowCount());
    assertEquals("run", ed.cell(2, 0));
    assertEquals("BOOL", ed.cell(2, RdeETG.TYPE_COLUMN));
    assertEquals("300", ed.text("rateField"));
  }

  @Test
  void savedAsAnotherFileItLoadsFromTheAddressField() throws Exception {
    motors();
    ed.rde.showSaveAsDialog();
    // Save As to localhost:other.zip. Once rdt.zip is deleted, entering that address loads the
    // tables from other.zip.
    ed.ok("saveAsDialog", "address", "localhost:other.zip");
    new File("rdt.zip").delete();
    ed = Editor.start();
    ed.enter("tcpAddress", "localhost:other.zip");
    assertArrayEquals(new String[] {"Empty", "Motors", "Pumps"}, ed.tables());
  }
}
