/*
 * Stand-in for the Ethernet gateway device that the editor talks to, on loopback:
 * HTTP on port 80 serving the folder's wwwroot/, FTP on port 21 rooted at the folder (the user
 * and password that RemoteFile sends), and Modbus TCP on port 502, whose holding registers and
 * coils, offsets 0 to 65535, keep what is written.
 *
 * Start: DeviceStandIn FOLDER. The folder holds rdt/password.rde (the device password) and
 * wwwroot/rdt/rdt.zip (the tables, written by the editor's save).
 */
package device;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class DeviceStandIn {

  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
  private final HttpServer http;
  private final FtpServer ftp;
  private final ModbusSlave modbus;

  public DeviceStandIn(File folder) throws IOException, FtpException, ModbusException {
    File wwwroot = new File(folder, "wwwroot");
    http = HttpServer.create(new InetSocketAddress(LOOPBACK, 80), 0);
    http.createContext("/", exchange -> {
      File file = new File(wwwroot, exchange.getRequestURI().getPath());
      byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
      exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    http.start();

    FtpServerFactory server = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress(LOOPBACK.getHostAddress());
    listener.setPort(21);
    server.addListener("default", listener.createListener());
    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    BaseUser user = new BaseUser();
    user.setName("sysdiag");
    user.setPassword("PASSWORD_PLACEHOLDER");
    user.setHomeDirectory(folder.getAbsolutePath());
    user.setAuthorities(Collections.singletonList(new WritePermission()));
    users.save(user);
    server.setUserManager(users);
    ftp = server.createServer();
    ftp.start();

    SimpleProcessImage image = new SimpleProcessImage(1);
    for (int offset = 0; offset <= 65535; offset++) {
      image.addRegister(new SimpleRegister(0));
      image.addDigitalOut(new SimpleDigitalOut(false));
    }
    modbus = ModbusSlaveFactory.createTCPSlave(LOOPBACK, 502, 4, false);
    modbus.addProcessImage(1, image);
    modbus.open();
  }

  public void stop() {
    ModbusSlaveFactory.close(modbus);
    ftp.stop();
    http.stop(0);
  }

  public static void main(String[] args) throws Exception {
    new DeviceStandIn(new File(args[0]));
    System.out.println("device stand-in on 127.0.0.1: HTTP 80, FTP 21, Modbus TCP 502; serving " + args[0]);
  }
}
