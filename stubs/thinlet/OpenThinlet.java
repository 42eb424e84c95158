/*
 * Stand-in for the vendor build of the Thinlet toolkit that the editor was written against.
 * It extends the served toolkit (net.sourceforge.thinlet) and opens the members that the
 * served class keeps private, each call handed on to that private member. Those members read
 * the bounds that a paint lays out, so a widget that has none yet is laid out first.
 */
package thinlet;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OpenThinlet extends Thinlet {

  /** read on every event, so looked up once */
  private static final Field FOCUS_OWNER = field("focusowner");

  /** the served class moves the focus through its private member: subclasses hear of it here */
  public boolean setFocus(Object component) {
    return (Boolean) call("setFocus", new Class[] {Object.class}, component);
  }

  public boolean requestFocus(Object component) {
    if (!super.requestFocus(component)) return false;
    setFocus(component);
    return true;
  }

  protected void processEvent(AWTEvent e) {
    Object before = getFocusOwner();
    super.processEvent(e);
    Object after = getFocusOwner();
    if (after != before && after != null) setFocus(after);
  }

  public void doLayout(Object component) {
    layOut(component);
    call("doLayout", new Class[] {Object.class}, component);
  }

  public void scrollToVisible(Object component, int x, int y, int width, int height) {
    layOut(component);
    call("scrollToVisible", new Class[] {Object.class, int.class, int.class, int.class, int.class},
        component, x, y, width, height);
  }

  /** selects item alone; unlike a user's selection, it fires no action */
  public void selectItem(Object component, Object item, boolean recursive) {
    layOut(item);
    Class<?>[] types = new Class[] {Object.class, Object.class, Object.class};
    Object action = call("get", new Class[] {Object.class, Object.class}, component, "action");
    call("set", types, component, "action", null);
    try {
      call("selectItem", new Class[] {Object.class, Object.class, boolean.class}, component, item, recursive);
    } finally {
      call("set", types, component, "action", action);
    }
  }

  /** makes lead the lead item of the list, tree or table component */
  public void setLead(Object component, Object lead) {
    layOut(lead);
    Object old = call("get", new Class[] {Object.class, Object.class}, component, ":lead");
    call("setLead", new Class[] {Object.class, Object.class, Object.class}, component, old, lead);
  }

  public Rectangle getRectangle(Object component, String key) {
    return (Rectangle) call("getRectangle", new Class[] {Object.class, String.class}, component, key);
  }

  /** the widget that has the keyboard focus */
  public Object getFocusOwner() {
    try {
      return FOCUS_OWNER.get(this);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** lays out the whole desktop, at the size it has or else its preferred size */
  private void layOut(Object widget) {
    if (widget == null || getRectangle(widget, "bounds") != null) return;
    Dimension size = (getSize().width > 0) ? getSize() : getPreferredSize();
    call("setRectangle", new Class[] {Object.class, String.class, int.class, int.class, int.class, int.class},
        getDesktop(), "bounds", 0, 0, size.width, size.height);
    call("doLayout", new Class[] {Object.class}, getDesktop());
  }

  private static Field field(String name) {
    try {
      Field field = Thinlet.class.getDeclaredField(name);
      field.setAccessible(true);
      return field;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private Object call(String name, Class<?>[] types, Object... args) {
    try {
      Method method = Thinlet.class.getDeclaredMethod(name, types);
      method.setAccessible(true);
      return method.invoke(this, args);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
      throw new IllegalStateException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
