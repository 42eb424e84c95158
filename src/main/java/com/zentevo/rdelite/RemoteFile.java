/*
 * Reads and writes one file, either on the local disk when the host is exactly "localhost" or on
 * another host. Text and zip writes to another host go over FTP: a client is connected for each
 * call and disconnected in its finally block. Zip reads from another host fetch the file over HTTP
 * at the host followed by the file name. Only the FTP paths get the shared static base path, and
 * only when they start with "/". Each public method is synchronized because they all use the
 * client and stream fields of the instance.
 */
package com.zentevo.rdelite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ftp.FtpClient;

/**
 * Configuration parameters manager. Reads and writes RDT data files, locally or on a remote host.
 *
 * Host : adresse IP du serveur ou nom
 * fileName : chemin du fichier
 * client (classe FtpClient ) : pour lecture /écriture dans fichier
 */
public class RemoteFile {

  /**
   * This is static, so one setBasePath call changes the FTP paths of every instance.
   */
  private static String basePath = "";
  private String host;
  private String fileName;
  /**
   * connect creates this and disconnect sets it back to null, so it lasts for one public call.
   */
  private FtpClient client ;
  /**
   * openHttp sets this only for a zip read from a host other than localhost.
   */
  private InputStream httpStream ;

  public RemoteFile(String host, String fileName)
  {
    this.host = host;
    this.fileName = fileName ;
  }

  /**
   * Sets the text content of the specified file
   */
  public synchronized void write(String text) throws IOException
  {
    // Any failure, including a connection error, is rethrown as an IOException that carries only
    // the message, and the finally block disconnects whether the call succeeds or fails.
    try {
      if (host.equals("localhost"))
        writeFile(fileName, text);
      else {
        connect();
        client.writeText(toRemotePath(fileName), text, "\n");
      }
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }finally {
      disconnect();
    }
  }

  /**
   * Returns the text content of the specified file
   */
  public synchronized String read() throws IOException
  {
    try{
      if (host.equals("localhost"))
        return readFile(fileName);
      else {
        connect();
        return client.readText(toRemotePath(fileName), "\n");
      }
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }finally{
      disconnect();
    }
  }

  /**
   * Sets the content of the specified zip file
   */
  public synchronized void write(String entryName, StringBuffer data) throws IOException
  {
    ByteArrayOutputStream out = null;
    try {
      out = new ByteArrayOutputStream();
      // The archive holds a single entry named by the caller, with the text encoded as UTF-8.
      // finish writes the end of the zip, so the byte array is a complete archive before it is
      // stored.
      ZipOutputStream zos = new ZipOutputStream(out);
      zos.putNextEntry(new ZipEntry(entryName));
      zos.write(data.toString().getBytes("UTF-8"));
      zos.flush();
      zos.finish();
      if (host.equals("localhost"))
        writeBytes(fileName, out.toByteArray());
      else {
        connect();
        // The whole archive is sent as binary, to the same base-path-adjusted location that text
        // writes use.
        client.writeBytes(toRemotePath(fileName), out.toByteArray());
      }
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    } finally {
      if (out!= null) out.close();
      disconnect();
    }
  }

  /**
   * Returns an input stream used to read the content of the named entry of the zip file,
   * or null if the entry is missing
   */
  public synchronized InputStream readEntry(String name) throws IOException
  {
    InputStream in = null;
    ZipInputStream zis = null;

    try {
      // For a remote host this opens the HTTP stream at fileName as given, without the base path.
      // For localhost it returns at once.
      openHttp(fileName);
      if (host.equals("localhost")) {
        byte[] binary = readBytes(fileName);
        in = new ByteArrayInputStream(binary);
      } else {
        in = httpStream;
      }

      zis = new ZipInputStream(in);
      ZipEntry e;
      // Entries are scanned in order and the first exact name match wins. If none matches, e ends
      // as null and the method returns null.
      while ((e = zis.getNextEntry()) != null)
        if (e.getName().equals(name))
          break;
      if (e == null) return null;
      // A stream can report the size as -1 when the entry header doesn't hold it, so the buffer
      // then starts at 8192 bytes.
      int s = (int) e.getSize();
      if (s <= 0) s = 8192;
      byte[] b = new byte[s];
      int bytes = 0;
      int read = 0;
      // Each read fills the rest of the buffer. Once the buffer is full, its capacity doubles and
      // the bytes so far are copied across. Example: with an unknown size, 8192 bytes fill the
      // buffer, s becomes 16384, and reading resumes at offset 8192.
      while ((read = zis.read(b, bytes, s - bytes)) != -1) {
        bytes += read;
        if (bytes < s) continue;
        s = s * 2;
        byte[] b2 = new byte[s];
        System.arraycopy(b, 0, b2, 0, bytes);
        b = b2;
      }
      // Only the bytes actually read are exposed, not the spare capacity left after doubling.
      return new ByteArrayInputStream(b, 0, bytes);
    } catch (Exception e) {
      e.printStackTrace();
      throw new IOException(e.getMessage());
    } finally {
      // Closing the zip stream also closes the stream beneath it, which is the HTTP stream for a
      // remote host. This happens even when the entry is missing and null is returned.
      if(zis != null) zis.close();
    }
  }

  private void connect() throws IOException{
    if (host.equals("localhost")) return;
    try {
      client = new FtpClient();
      // Passive mode has the client open the FTP data connections itself.
      client.setTimeout(10000);
      client.setPassive(true);
      client.connect(host,"sysdiag","PASSWORD_PLACEHOLDER");

    } catch (Exception e) {
      e.printStackTrace();
      // The partly made client is dropped before the error is rethrown.
      disconnect();
      throw new IOException(e.getMessage());
    }
  }

  private void disconnect() {
    try {
      if (client != null)
        client.disconnect();
    } catch (Exception ignore) {}
    // The client is cleared even when disconnect throws, so the next connect starts from a new
    // client.
    client = null;
  }

  private void openHttp(String path) throws IOException {

    if (host.equals("localhost")) return;
    try {
      URL url = new URL("http://" + host + path);
      URLConnection conn = url.openConnection();
      // With caches off, each read fetches the file as the server has it now, not a cached copy.
      conn.setUseCaches(false);
      conn.connect();
      httpStream = conn.getInputStream();
    } catch (Exception e) {
      e.printStackTrace();
      closeHttp();
      throw new IOException(e.getMessage());
    }
  }

  private void closeHttp()
  {
    try {
      if (httpStream != null) httpStream.close();
    } catch(Exception ignore) {}
    httpStream = null;
  }

  private static String readFile(String name) throws IOException
  {
    StringBuffer sb = new StringBuffer();
    // FileReader decodes with the platform default charset, whereas the zip entries use UTF-8.
    FileReader fr = new FileReader(name);
    char[] buf = new char[4096];
    int len;
    while ((len = fr.read(buf)) != -1)
      sb.append(new String(buf, 0, len));
    fr.close();
    return sb.toString();
  }

  private static byte[] readBytes(String name) throws IOException
  {
    FileInputStream fis = null;

    try {
      File f = new File(name);
      fis = new FileInputStream(name);
      // The array is sized from the file length at the time of the call.
      byte[] b = new byte[(int) f.length()];
      fis.read(b);
      return b;
    } finally {
      if (fis != null) fis.close();
    }
  }

  private static void writeFile(String name, String text) throws IOException
  {
    FileWriter fw = new FileWriter(name);
    try { fw.write(text); }
    finally { fw.close(); }
  }

  private static void writeBytes(String name, byte[] text) throws IOException
  {
    FileOutputStream fos = new FileOutputStream(name);
    try { fos.write(text); }
    finally { fos.close(); }
  }

  public static void setBasePath(String path) {
    basePath = path;
  }

  private String toRemotePath(String name)
  {
    // Example: base path "/flash" and name "/rdt/rdt.zip" give "/flash/rdt/rdt.zip". A relative
    // name such as "rdt.zip" is returned unchanged.
    if (name.startsWith("/"))
      return basePath + name;
    else
      return name;
  }
}
