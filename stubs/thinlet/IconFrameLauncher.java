/*
 * Stand-in for the frame launcher of the vendor build of the Thinlet toolkit: the served
 * FrameLauncher, with the window icon read from a resource path.
 */
package thinlet;

public class IconFrameLauncher extends FrameLauncher {

  public IconFrameLauncher(String title, Thinlet content, int width, int height, String iconPath) {
    super(title, content, width, height);
    setIconImage(content.getIcon(iconPath));
  }
}
