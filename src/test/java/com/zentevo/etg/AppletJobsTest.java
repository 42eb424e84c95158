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
import org.junit.jupiter.api.Test;

/** The applet jobs: the applet in the browser stand-in, on a page of the device stand-in. */
class AppletJobsTest {

  DeviceStandIn device;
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

  @Test
  void startsOnThePageHostWithoutSaveAs() throws Exception {
    ed = Editor.applet();
    assertArrayEquals(new String[] {"Empty", "Motors", "Live"}, ed.tables());
    assertEquals("127.0.0.1", ed.text("tcpAddress"));
    assertFalse(ed.rde.getBoolean(ed.find("tcpAddress"), "editable"));
    assertNull(ed.find("saveAs"));
  }

  @Test
  void savesUnderTheFtpRootWithThePassword() throws Exception {
    ed = Editor.applet("FTP_ROOT=");
    ed.rde.showSaveDialog();
    ed.ok("saveDialog", "password", "wrong");
    assertEquals("Invalid Password", ed.dialogMessage());
    ed.select("treeView", 2);
    ed.rde.showRenameTableDialog();
    ed.ok("renameTableDialog", "tableName", "Drives");
    ed.rde.showSaveDialog();
    ed.ok("saveDialog", "password", "secret");
    assertTrue(Editor.served("/rdt/rdt.zip").contains("<name>Drives</name>"));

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
    assertEquals("n3w", new String(Files.readAllBytes(Paths.get("device/rdt/password.rde"))).trim());
  }

  @Test
  void onlyTargetNoeNumbersFromZero() throws Exception {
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
    String[][] languages = {{"French", "Valeur"}, {"german", "Wert"}, {"ITALIAN", "Valore"},
        {"spanish", "Valor"}, {"chinese", "值"}, {"klingon", "Value"}, {"", "Value"}};
    for (String[] language : languages) {
      ed = Editor.applet("Language=" + language[0]);
      Object header = ed.rde.getWidget(ed.find("tableView"), "header");
      assertEquals(language[1], ed.rde.getString(ed.rde.getItem(header, RdeETG.VALUE_COLUMN), "text"));
      ed.rde.destroy();
    }
  }

  @Test
  void animatesAndWritesOnThePageHost() throws Exception {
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
