package com.zentevo.etg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import browser.AppletHost;
import device.DeviceStandIn;
import thinlet.Thinlet;

/** Starts the editor as main does and works its widgets as a user would. */
final class Editor {

  /** a table with three named rows and 29 empty ones */
  static final String MOTORS = table("Motors", "500",
      row("speed", "%MW10", "INT", "DECIMAL"), row("level", "%MW11", "INT", "DECIMAL"),
      row("run", "%M3", "BOOL", "BOOLEAN"));
  static final String PUMPS = table("Pumps", "200", row("flow", "%MW20", "INT", "DECIMAL"));
  static final String LIVE = table("Live", "100",
      row("a", "%MW10", "INT", "DECIMAL"), row("b", "%MW11", "INT", ""), row("c", "%MW20", "INT", ""),
      row("d", "40005", "DINT", "DECIMAL"), row("e", "%M3", "BOOL", "BOOLEAN"), row("f", "%MW12", "BOOL", ""));
  static final File FOLDER = new File("device");

  final RdeETG rde;

  Editor(RdeETG rde) {
    this.rde = rde;
  }

  /** as main: a new editor, initialised */
  static Editor start() {
    RdeETG rde = new RdeETG();
    rde.init();
    return new Editor(rde);
  }

  /** the editor in the window that main opened */
  static Editor main() throws Exception {
    for (Frame frame : Frame.getFrames()) frame.dispose();
    RdeETG.main(new String[0]);
    for (Frame frame : Frame.getFrames())
      if (frame.isVisible() && frame.getTitle().equals("RDE ETG 1.0")) return new Editor((RdeETG) frame.getComponent(0));
    throw new AssertionError("no window");
  }

  /** the device stand-in, on a folder with the password "secret" and the Motors and Live tables */
  static DeviceStandIn device() throws Exception {
    new File(FOLDER, "wwwroot/rdt/other.zip").delete();
    new File(FOLDER, "rdt").mkdirs();
    new File(FOLDER, "wwwroot/rdt").mkdirs();
    Files.write(Paths.get("device/rdt/password.rde"), "secret\n".getBytes());
    writeZip("device/wwwroot/rdt/rdt.zip", MOTORS, LIVE);
    return new DeviceStandIn(FOLDER);
  }

  /** the editor as an applet of a page on the device, in the browser stand-in */
  static Editor applet(String... parameters) throws Exception {
    Applet applet = AppletHost.open("http://127.0.0.1/rde.html", "com.zentevo.etg.RdeApplet", parameters);
    return new Editor((RdeETG) applet.getComponent(0));
  }

  /** a client of the device, which sets its registers 4-5 to 1 and 2, 9 to 99, 19 and 20 to 7 */
  static ModbusTCPMaster plc() throws Exception {
    ModbusTCPMaster plc = new ModbusTCPMaster("127.0.0.1", 502, 2000, false);
    plc.connect();
    plc.writeMultipleRegisters(4, new SimpleRegister[] {new SimpleRegister(1), new SimpleRegister(2)});
    plc.writeSingleRegister(9, new SimpleRegister(99));
    plc.writeSingleRegister(19, new SimpleRegister(7));
    plc.writeSingleRegister(20, new SimpleRegister(7));
    return plc;
  }

  /** animates the Live table, once its values show */
  void animateLive() throws Exception {
    select("treeView", 2);
    rde.animateUnanimate();
    await(() -> "7".equals(cell(2, RdeETG.VALUE_COLUMN)) && "OK".equals(cell(4, RdeETG.STATUS_COLUMN)));
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  /** the rdt.xml of a zip that the device serves */
  static String served(String path) throws Exception {
    try (InputStream in = new URL("http://127.0.0.1" + path).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
      zip.getNextEntry();
      return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static String row(String name, String address, String type, String format) {
    return "<data><name>" + name + "</name><address>" + address + "</address><type>" + type
        + "</type><format>" + format + "</format><readOnly>false</readOnly></data>\n";
  }

  /** a table of 32 rows, the given rows first */
  static String table(String name, String rate, String... rows) {
    StringBuilder sb = new StringBuilder("<table><device>com.zentevo.etg.RdeModbusAdapter</device><name>")
        .append(name).append("</name><rate>").append(rate).append("</rate>\n");
    for (String row : rows) sb.append(row);
    for (int i = rows.length; i < 32; i++) sb.append("<data/>\n");
    return sb.append("</table>\n").toString();
  }

  static void writeZip(String file, String... tables) throws IOException {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      zip.putNextEntry(new ZipEntry("rdt.xml"));
      zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<definitions>\n" + String.join("", tables)
          + "</definitions>\n").getBytes(StandardCharsets.UTF_8));
    }
  }

  Object find(String name) {
    return rde.find(name);
  }

  String text(String name) {
    return rde.getString(find(name), "text");
  }

  /** fires a widget's event handler, as Thinlet does for a user */
  void fire(Object widget, String event) throws Exception {
    Method invoke = Thinlet.class.getDeclaredMethod("invoke", Object.class, Object.class, String.class);
    invoke.setAccessible(true);
    invoke.invoke(rde, widget, null, event);
  }

  /** types text into a field and presses Enter */
  void enter(String field, String text) throws Exception {
    rde.setString(find(field), "text", text);
    fire(find(field), "perform");
  }

  /** selects an item of the tree or the rows, as a click does */
  void select(String list, int index) throws Exception {
    Object widget = find(list);
    rde.requestFocus(widget);
    rde.selectItem(widget, rde.getItem(widget, index), false);
    fire(widget, "action");
  }

  /** fills the fields of an open dialog, then clicks its OK button */
  void ok(String dialog, String... fieldsAndTexts) throws Exception {
    Object d = find(dialog);
    for (int i = 0; i < fieldsAndTexts.length; i += 2)
      rde.setString(rde.find(d, fieldsAndTexts[i]), "text", fieldsAndTexts[i + 1]);
    fire(rde.getItem(rde.getItem(d, rde.getCount(d) - 1), 0), "action");
  }

  /** the text of the message dialog, which is closed, or null when none is open */
  String dialogMessage() {
    Object dialog = find("messageDialog");
    if (dialog == null) return null;
    rde.closeDialog(dialog);
    return rde.getString(rde.find(dialog, "messageBody"), "text");
  }

  String[] tables() {
    Object tree = find("treeView");
    String[] names = new String[rde.getCount(tree)];
    for (int i = 0; i < names.length; i++) names[i] = rde.getString(rde.getItem(tree, i), "text");
    return names;
  }

  String cell(int row, int column) {
    return rde.getViewCellValue(row, column);
  }
}
