/*
 * Stand-in for the vendor's FTP client, used by RemoteFile: each call is handed on to the
 * FTPClient of Apache Commons Net. Errors throw.
 */
package ftp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpClient {

  private final FTPClient ftp = new FTPClient();
  private boolean passive;

  /** timeout in ms */
  public void setTimeout(int timeout) {
    ftp.setDefaultTimeout(timeout);
    ftp.setConnectTimeout(timeout);
  }

  /** passive mode */
  public void setPassive(boolean passive) {
    this.passive = passive;
  }

  /** connects and logs in */
  public void connect(String host, String user, String password) throws IOException {
    ftp.connect(host);
    if (!ftp.login(user, password)) throw new IOException("FTP login refused: " + ftp.getReplyString());
    if (passive) ftp.enterLocalPassiveMode();
    ftp.setFileType(FTP.BINARY_FILE_TYPE);
  }

  /** reads a text file, its lines ended by lineEnd */
  public String readText(String path, String lineEnd) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (!ftp.retrieveFile(path, out)) throw new IOException("FTP read " + path + ": " + ftp.getReplyString());
    return out.toString(StandardCharsets.UTF_8).replaceAll("\r?\n", lineEnd);
  }

  /** writes a text file, its lines ended by lineEnd */
  public void writeText(String path, String text, String lineEnd) throws IOException {
    writeBytes(path, text.replaceAll("\r?\n", lineEnd).getBytes(StandardCharsets.UTF_8));
  }

  /** writes a binary file */
  public void writeBytes(String path, byte[] data) throws IOException {
    if (!ftp.storeFile(path, new ByteArrayInputStream(data)))
      throw new IOException("FTP write " + path + ": " + ftp.getReplyString());
  }

  /** logs out and disconnects */
  public void disconnect() throws IOException {
    try {
      if (ftp.isConnected()) ftp.logout();
    } finally {
      ftp.disconnect();
    }
  }
}
