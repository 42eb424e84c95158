/*
 * Stand-in for the vendor's FTP client, used by RemoteFile: each call is handed on to the
 * FTPClient of Apache Commons Net. Errors throw.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class k {

  private final FTPClient ftp = new FTPClient();
  private boolean passive;

  /** timeout in ms */
  public void a(int timeout) {
    ftp.setDefaultTimeout(timeout);
    ftp.setConnectTimeout(timeout);
  }

  /** passive mode */
  public void a(boolean passive) {
    this.passive = passive;
  }

  /** connects and logs in */
  public void a(String host, String user, String password) throws IOException {
    ftp.connect(host);
    if (!ftp.login(user, password)) throw new IOException("FTP login refused: " + ftp.getReplyString());
    if (passive) ftp.enterLocalPassiveMode();
    ftp.setFileType(FTP.BINARY_FILE_TYPE);
  }

  /** reads a text file, its lines ended by lineEnd */
  public String a(String path, String lineEnd) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (!ftp.retrieveFile(path, out)) throw new IOException("FTP read " + path + ": " + ftp.getReplyString());
    return out.toString(StandardCharsets.UTF_8).replaceAll("\r?\n", lineEnd);
  }

  /** writes a text file, its lines ended by lineEnd */
  public void b(String path, String text, String lineEnd) throws IOException {
    a(path, text.replaceAll("\r?\n", lineEnd).getBytes(StandardCharsets.UTF_8));
  }

  /** writes a binary file */
  public void a(String path, byte[] data) throws IOException {
    if (!ftp.storeFile(path, new ByteArrayInputStream(data)))
      throw new IOException("FTP write " + path + ": " + ftp.getReplyString());
  }

  /** logs out and disconnects */
  public void a() throws IOException {
    try {
      if (ftp.isConnected()) ftp.logout();
    } finally {
      ftp.disconnect();
    }
  }
}
