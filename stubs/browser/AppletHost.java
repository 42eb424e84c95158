/*
 * Stand-in for the browser with the Java plug-in, which this JDK can no longer run: it does the
 * browser's part and no more. It gives the applet its page (the document base) and the page's
 * parameters, shows it in a window, and calls init and start.
 *
 * Start: AppletHost PAGE_URL APPLET_CLASS [NAME=VALUE...]
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletHost implements AppletStub {

  private final URL page;
  private final Map<String, String> parameters = new HashMap<String, String>();

  AppletHost(URL page, String[] nameValues) {
    this.page = page;
    for (String nameValue : nameValues) {
      int equals = nameValue.indexOf('=');
      parameters.put(nameValue.substring(0, equals), nameValue.substring(equals + 1));
    }
  }

  /** loads the applet as the page names it, shows it in a window and starts it */
  public static Applet open(String page, String appletClass, String... nameValues) throws Exception {
    final Applet applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
    applet.setStub(new AppletHost(new URL(page), nameValues));
    final Frame window = new Frame(page);
    window.add(applet);
    window.setSize(800, 500);
    window.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        window.dispose();
      }
    });
    applet.init();
    window.setVisible(true);
    applet.start();
    return applet;
  }

  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    return page;
  }

  public URL getCodeBase() {
    return page;
  }

  public String getParameter(String name) {
    return parameters.get(name);
  }

  public AppletContext getAppletContext() {
    return null;
  }

  public void appletResize(int width, int height) {
  }

  public static void main(String[] args) throws Exception {
    String[] nameValues = new String[args.length - 2];
    System.arraycopy(args, 2, nameValues, 0, nameValues.length);
    open(args[0], args[1], nameValues);
  }
}
