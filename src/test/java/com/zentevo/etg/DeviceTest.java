package com.zentevo.etg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;

import device.DeviceStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Loading, saving and animating a device, against the device stand-in on loopback. */
class DeviceTest {

  /**
   * Tests that restart the device reassign this field, so the cleanup reaches the running
   * instance.
   */
  DeviceStandIn device;
  /**
   * This stays null until a test opens an editor, and the cleanup destroys it only then.
   */
  Editor ed;

  @BeforeEach
  void device() throws Exception {
    device = Editor.device();
  }

  @AfterEach
  void stop() {
    for (Frame frame : Frame.getFrames()) frame.dispose();
    if (ed != null) ed.rde.destroy();
    device.stop();
  }

  /**
   * Starts a new editor, enters the device address with Enter, and answers the password dialog
   * that loading opens.
   */
  private void connect(String password) throws Exception {
    ed = Editor.start();
    ed.enter("tcpAddress", "127.0.0.1");
    ed.ok("loadSecureAppliDialog", "password", password);
  }

  @Test
  void connectingAsksThePassword() throws Exception {
    connect("wrong");
    // A wrong password shows an error and leaves only the built-in Empty table. Retrying in the
    // same dialog with the right password loads the device's tables.
    assertEquals("Invalid Password", ed.dialogMessage());
    assertArrayEquals(new String[] {"Empty"}, ed.tables());
    ed.ok("loadSecureAppliDialog", "password", "secret");
    assertArrayEquals(new String[] {"Empty", "Motors", "Live"}, ed.tables());
    assertTrue(ed.rde.getBoolean(ed.find("changePassword"), "enabled"));
    // With the device stopped, the password file can't be fetched, so the dialog reports the load
    // error. A new device is started so the cleanup has one to stop.
    device.stop();
    connect("secret");
    assertTrue(ed.dialogMessage().startsWith("Could not load password file: "));
    device = new DeviceStandIn(Editor.FOLDER);
  }

  /** renames Motors to Drives and saves it to the device, which then serves it */
  private void saveDrives() throws Exception {
    // Tree index 1 is Motors, because Empty is always at index 0.
    ed.select("treeView", 1);
    ed.rde.showRenameTableDialog();
    ed.ok("renameTableDialog", "tableName", "Drives");
    ed.rde.showSaveDialog();
    ed.ok("saveDialog", "password", "secret");
    // The zip is read back over HTTP from the device, to check that the rename reached the file it
    // serves.
    assertTrue(Editor.served("/rdt/rdt.zip").contains("<name>Drives</name>"));
  }

  @Test
  void savedTablesAreServedAndComeBack() throws Exception {
    connect("secret");
    saveDrives();
    connect("secret");
    assertArrayEquals(new String[] {"Empty", "Drives", "Live"}, ed.tables());
  }

  @Test
  void savedAsAnotherFileItIsServed() throws Exception {
    ed = Editor.start();
    ed.rde.showSaveAsDialog();
    // The address takes the form host:file. The device then serves the saved file under /rdt.
    ed.ok("saveAsDialog", "address", "127.0.0.1:other.zip", "password", "secret");
    assertTrue(Editor.served("/rdt/other.zip").contains("<definitions>"));
  }

  @Test
  void thePasswordIsChanged() throws Exception {
    connect("secret");
    ed.rde.showChangePasswordDialog();
    // The fields are name and value pairs. Here the new password and its confirmation differ, so
    // the first OK is refused. Later calls fill only the fields they change.
    String[] fields = {"oldPassword", "secret", "newPassword", "n3w", "confirmPassword", "new"};
    ed.ok("changePasswordDialog", fields);
    assertEquals("Invalid new password interred", ed.dialogMessage());
    ed.ok("changePasswordDialog", "oldPassword", "bad", "confirmPassword", "n3w");
    assertEquals("Invalid password", ed.dialogMessage());
    ed.ok("changePasswordDialog", "oldPassword", "secret");
    connect("secret");
    assertEquals("Invalid Password", ed.dialogMessage());
    ed.ok("loadSecureAppliDialog", "password", "n3w");
    assertArrayEquals(new String[] {"Empty", "Motors", "Live"}, ed.tables());
  }

  private ModbusTCPMaster animate() throws Exception {
    // The client sets the registers before the editor connects, so the first poll already shows
    // those values.
    ModbusTCPMaster plc = Editor.plc();
    connect("secret");
    ed.animateLive();
    return plc;
  }

  @Test
  void animationPollsTheRowsUntilStopped() throws Exception {
    animate();
    // registers 10-11 and 20, the DINT at 4 and the coil at 3
    assertEquals("Started, number of requests = 4", ed.text("message"));
    // The DINT at 4 combines registers 4 and 5, which the client set to 1 and 2, with the second
    // as the high word: 2 * 65536 + 1 = 131073.
    assertEquals(String.valueOf(2 * 65536 + 1), ed.cell(3, RdeETG.VALUE_COLUMN));
    assertEquals("OK", ed.cell(0, RdeETG.STATUS_COLUMN));
    // Row 5 gives a word address the BOOL type, and its status shows the row is not supported.
    assertEquals("Not supported", ed.cell(5, RdeETG.STATUS_COLUMN));
    assertTrue(ed.text("stat1").endsWith("ms"));
    ed.rde.animateUnanimate();
    assertEquals("Stopped", ed.text("message"));
    assertFalse(ed.rde.isAnimate());
  }

  @Test
  void aValueIsWrittenWhileAnimating() throws Exception {
    ModbusTCPMaster plc = animate();
    ed.rde.showEditPanel();
    ed.select("tableView", 0);
    // 65536 is one past the largest unsigned 16-bit value, so this write is refused. 300 is then
    // accepted, and the client reads it back from register 10.
    ed.enter("column3", "65536");
    ed.fire(ed.find("okButton"), "action");
    assertEquals("Invalid value to write, only unsigned 16 bits value authorized (0 to 65535)", ed.text("message"));
    ed.rde.setString(ed.find("column3"), "text", "300");
    ed.fire(ed.find("okButton"), "action");
    assertEquals(300, plc.readMultipleRegisters(10, 1)[0].getValue());
    // Row 4 is the coil %M3, so writing 1 to it sets coil 3.
    ed.select("tableView", 4);
    ed.rde.setString(ed.find("column3"), "text", "1");
    ed.fire(ed.find("okButton"), "action");
    assertTrue(plc.readCoils(3, 1).getBit(0));
    // The table shows the written values only after a later poll, so the test waits for both rows.
    Editor.await(() -> "1".equals(ed.cell(4, RdeETG.VALUE_COLUMN)) && "300".equals(ed.cell(0, RdeETG.VALUE_COLUMN)));
  }

  @Test
  void aLostDeviceShowsNokUntilItIsBack() throws Exception {
    animate();
    // Once the device is gone, the polled rows show NOK. A new device on the same folder brings
    // back OK, and row 2 (register 20) reads 0 because the 7 the client wrote is gone.
    device.stop();
    Editor.await(() -> "NOK".equals(ed.cell(0, RdeETG.STATUS_COLUMN)) && "NOK".equals(ed.cell(4, RdeETG.STATUS_COLUMN)));
    device = new DeviceStandIn(Editor.FOLDER);
    Editor.await(() -> "OK".equals(ed.cell(0, RdeETG.STATUS_COLUMN)) && "0".equals(ed.cell(2, RdeETG.VALUE_COLUMN)));
  }

  /** The applet in the browser stand-in, on a page of the device stand-in. */
  @Nested
  class AsAnApplet {

    @Test
    void startsOnThePageHostWithoutSaveAs() throws Exception {
      // The applet takes its address from the page host, locks the address field, and offers no
      // Save As.
      ed = Editor.applet();
      assertArrayEquals(new String[] {"Empty", "Motors", "Live"}, ed.tables());
      assertEquals("127.0.0.1", ed.text("tcpAddress"));
      assertFalse(ed.rde.getBoolean(ed.find("tcpAddress"), "editable"));
      assertNull(ed.find("saveAs"));
    }

    @Test
    void savesUnderTheFtpRootWithThePassword() throws Exception {
      // Parameters are name=value strings. A wrong password is refused first. With
      // FTP_ROOT=/flash, the password comes from flash/rdt/password.rde and the zip is written
      // under flash/wwwroot/rdt.
      ed = Editor.applet("FTP_ROOT=");
      ed.rde.showSaveDialog();
      ed.ok("saveDialog", "password", "wrong");
      assertEquals("Invalid Password", ed.dialogMessage());
      saveDrives();

      new File("device/flash/rdt").mkdirs();
      new File("device/flash/wwwroot/rdt").mkdirs();
      Files.write(Paths.get("device/flash/rdt/password.rde"), "flash".getBytes());
      ed = Editor.applet("FTP_ROOT=/flash");
      ed.rde.showSaveDialog();
      ed.ok("saveDialog", "password", "flash");
      assertTrue(new File("device/flash/wwwroot/rdt/rdt.zip").isFile());
    }

    @Test
    void thePasswordIsChanged() throws Exception {
      ed = Editor.applet();
      ed.rde.showChangePasswordDialog();
      ed.ok("changePasswordDialog", "oldPassword", "secret", "newPassword", "n3w", "confirmPassword", "n3w");
      assertNull(ed.dialogMessage());
      // The new password ends up in the device's password file. trim drops any line ending.
      assertEquals("n3w", new String(Files.readAllBytes(Paths.get("device/rdt/password.rde"))).trim());
    }

    @Test
    void onlyTargetNoeNumbersFromZero() throws Exception {
      // Disconnecting the client right after its presets leaves register 9 at 99. With Target=NOE,
      // %MW10 reads register 9. With "noe" it reads register 10, which was never set and so reads
      // 0. The match is therefore case-sensitive.
      Editor.plc().disconnect();
      ed = Editor.applet("Target=NOE");
      ed.animateLive();
      Editor.await(() -> "99".equals(ed.cell(0, RdeETG.VALUE_COLUMN)));   // %MW10 is offset 9
      ed.rde.destroy();
      ed = Editor.applet("Target=noe");
      ed.animateLive();
      Editor.await(() -> "0".equals(ed.cell(0, RdeETG.VALUE_COLUMN)));
    }

    @Test
    void theLanguageParameterPicksTheTexts() throws Exception {
      // Each pair holds a Language value and the expected Value header. Mixed case still selects
      // the language, while an unknown or empty name falls back to the default texts.
      String[][] languages = {{"French", "Valeur"}, {"german", "Wert"}, {"ITALIAN", "Valore"},
          {"spanish", "Valor"}, {"chinese", "值"}, {"klingon", "Value"}, {"", "Value"}};
      for (String[] language : languages) {
        ed = Editor.applet("Language=" + language[0]);
        Object header = ed.rde.getWidget(ed.find("tableView"), "header");
        assertEquals(language[1], ed.rde.getString(ed.rde.getItem(header, RdeETG.VALUE_COLUMN), "text"));
        // Each applet is destroyed before the next one opens.
        ed.rde.destroy();
      }
    }

    @Test
    void animatesAndWritesOnThePageHost() throws Exception {
      // The client sets the registers before the applet starts polling.
      ModbusTCPMaster plc = Editor.plc();
      ed = Editor.applet();
      ed.animateLive();
      ed.rde.showEditPanel();
      ed.select("tableView", 0);
      ed.rde.setString(ed.find("column3"), "text", "300");
      ed.fire(ed.find("okButton"), "action");
      assertEquals(300, plc.readMultipleRegisters(10, 1)[0].getValue());
      Editor.await(() -> "300".equals(ed.cell(0, RdeETG.VALUE_COLUMN)));
    }
  }
}
