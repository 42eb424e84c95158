/*
 * Stand-in for the vendor build of the Thinlet toolkit that the editor was written against.
 * It extends the served toolkit (net.sourceforge.thinlet) and opens the members that the
 * served class keeps private, each call handed on to that private member.
 */
package thinlet;

import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class c extends Thinlet {

  public boolean setFocus(Object component) {
    return (Boolean) call("setFocus", new Class[] {Object.class}, component);
  }

  public void doLayout(Object component) {
    call("doLayout", new Class[] {Object.class}, component);
  }

  public void scrollToVisible(Object component, int x, int y, int width, int height) {
    call("scrollToVisible", new Class[] {Object.class, int.class, int.class, int.class, int.class},
        component, x, y, width, height);
  }

  public void selectItem(Object component, Object item, boolean recursive) {
    call("selectItem", new Class[] {Object.class, Object.class, boolean.class}, component, item, recursive);
  }

  /** makes lead the lead item of the list, tree or table component */
  public void setLead(Object component, Object lead) {
    Object old = call("get", new Class[] {Object.class, Object.class}, component, ":lead");
    call("setLead", new Class[] {Object.class, Object.class, Object.class}, component, old, lead);
  }

  public Rectangle getRectangle(Object component, String key) {
    return (Rectangle) call("getRectangle", new Class[] {Object.class, String.class}, component, key);
  }

  /** the widget that has the keyboard focus */
  public Object getFocusOwner() {
    try {
      Field field = Thinlet.class.getDeclaredField("focusowner");
      field.setAccessible(true);
      return field.get(this);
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
