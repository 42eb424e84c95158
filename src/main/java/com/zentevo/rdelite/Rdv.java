package com.zentevo.rdelite;

import java.applet.Applet;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;

/**
 * Generic controller for RDT Viewer.
 */

public abstract class Rdv extends thinlet.OpenThinlet implements RdvModel, RdvView {

  /* controller data */

  protected Object database = null;        // Rdv-specific model
  protected Object headerNode;             // <table> node of columns viewable for current table
  protected Object lastFocus;
  protected Object rowList;
  protected Object table;           // model of current table
  protected Object columnDefs;             // <header> xml file declaring columns on the view
  protected Object tableList;
  protected Object mainSplitPanel;
  protected Object statusPanel;
  protected Object messageLabel;
  protected Object toolbar;
  protected Object stat1;
  protected Object stat2;
  protected Object stat3;
  private String adapterClass = "";    // name of the currently running Adapter class
  private String headerFileName = "";  // name of the currently loaded header file
  protected Adapter adapter = null;
  protected Image unanimIcon = null;
  protected Image animIcon = null;
  protected Applet applet = null;
  protected Object tcpAddressField = null;
  protected int rate = 500;
  protected String tcpAddress;
  protected String zipName = "rdt.zip";

  // cached row lookups for the table view and the model

  public static int lastAccessedViewRow = -1;
  public static Object lastAccessedViewRowNode = null;
  public static int lastAccessedModelRow = -1;
  public static Object lastAccessedModelRowNode = null;

  public Rdv() {
  }

  public Rdv(Applet applet) {
    this.applet = applet;
  }

  /**
   * Initialize the RDT.
   * Builds the viewer using the "rdv.xml" layout.
   * Binds the named "rdt.xml" definitions file.
   * Loads the first table and selects the first row in that table.
   */
  public void init() {
    if (applet != null) {
      tcpAddress = applet.getDocumentBase().getHost();
    } else {
      tcpAddress = "localhost";
    }

    loadLayout("/rdv.xml");
    database = loadDefinitions();

    if (database == null) return;  // can't initialize rdv

    // build the tree of tables

    loadTree(0);
  }

  /** load the layout */

  protected void loadLayout(String layout) {
    try {
      add(parse(layout));
    } catch (Exception e) {
      System.out.println(e.getMessage());
      e.printStackTrace();
    }

    try {
      tableList = find("treeView");
      toolbar = find("toolbar");
      mainSplitPanel = find("mainSplitPanel");
      rowList = find(mainSplitPanel, "tableView");
      statusPanel = find("statusPanel");
      stat1 = find(statusPanel, "stat1");
      stat2 = find(statusPanel, "stat2");
      stat3 = find(statusPanel, "stat3");
      messageLabel = find(statusPanel, "message");
      tcpAddressField = find("tcpAddress");

      // load the animation icons
      unanimIcon = getIcon("/unanim.gif", false);
      animIcon = getIcon("/anim.gif");

      // set the color scheme
      if (applet != null) applyStyle();
      else applyDefaults();

      if (applet != null){
        // appearance used when the viewer is displayed in the browser
        setBoolean(toolbar, "border", true);
        setBoolean(find("statusPanel"), "border", true);
        setBoolean(tcpAddressField, "editable", false);

      } else {
        // force application settings
        tcpAddress = "localhost";
        zipName = "rdt.zip";
        Object menu = find("changePassword");
        if (menu != null) setBoolean(menu, "enabled", false);
      }

      // display the address
      updateTcpAddress(applet);

    } catch (Exception e) { message(e); }
  }

  /**
   * Loads or reloads the XML RDT definitions from the host.
   * Returns null when no host is set.
   */

  protected Object loadDefinitions() {

    InputStream in = null;
    Object rdt = null;
    try {
      if (tcpAddress == null || tcpAddress.length() == 0) return null;
      in = new RemoteFile(tcpAddress,(getDirectory(tcpAddress) + zipName)).readEntry("rdt.xml");
      rdt = parseDOM(in);
    } catch (Exception e) { message(e); }
      finally {
      try{
        if (in != null) {
          in.close();
        }
      } catch (Exception e) { message("Error closing file:"+e.getMessage());}
    }

    if (rdt == null) rdt = createTag(null, "definitions");

    return rdt;
  }

  /**
   * Builds the tree of tables available in the model.
   * index	tree item to select, or -1 for the last table.
   */

  protected void loadTree(int index) {
    try {
      removeAll(tableList);             // remove tables from previous equipment
      clearTable();
      resetLastAccessed();            // reset row caches

      if (database == null) database = loadDefinitions();
      int tot = getDOMCount(database, "table");      // number of tables
      if (tot == 0) return;
      for (int i = 0; i < tot; i++) {
        Object model = getDOMNode(database, "table", i);
        Object tname = getDOMNode(model, "name", 0);
        Object node = create("node");
        setString(node, "text", getDOMText(tname));
        add(tableList, node);
      }

      if (index == -1) index = tot - 1;
      Object row = getItem(tableList, index);
      if (row != null) {
        selectItem(tableList, row, true);
        selectTable(0);
        setLead(tableList, row);
        requestFocus(tableList);
      }
    } catch (Exception e) { message(e); }
  }

  /**
   * This method is invoked when the row selection changes in the table.
   * Derived controllers should override this method
   * for example to load values into additional edit fields.
   */
  public void rowSelected() {
    message("");
  }

  /**
   * Cleans up any previous view state of the table, if applicable.
   */
  protected void clearTable() {
    remove(headerNode);
    removeAll(rowList);
    removeAll(headerNode);
    headerNode = null;
    columnDefs = null;
    stopAnimation();
  }

  /**
   * Selects table from tree at the current tree selection.  Stops adapter.
   * Loads table view, then selects the given row.
   */
  protected void selectTable(int row) {
    try {
      // reset caches and stop the animation

      resetLastAccessed();
      stopAnimation();
      if (row >= -1) {
        table = getDOMNode(database, "table", getSelectedIndex(tableList));
        if (table == null) return;
        createAdapter(table);   // isolate device interface
        loadColumns(table);     // initialize header view
        onTableSelected(table);
        fillRows();                    // add data contents from model/adapter
        selectRow(row);                // select default row
        scrollToSelected();            // ensure visibility
        repaint(mainSplitPanel);

        // Lecture vitesse et affichage
        Object rateField = find("rateField");
        rate = Integer.parseInt(readRate(table));
        setString(rateField, "text", readRate(table));

      } else {
        message("bad tree index " + row);
      }
    } catch (Exception e) { message(e); }
  }

  /** row changed listener */

  protected void loadEditValues(int row) {
  }

  /** remember the last focus */

  public boolean setFocus(Object component) {
    if (component == rowList || component == tableList) {
      lastFocus = component;
    }
    return super.setFocus(component);
  }

  /**
   * This event handler is invoked when a new tree node  becomes selected.
   * Selects the currently selected table on the tree,
   * then selects row zero in that table.  This method should not be overridden.
   */
  public void treeNodeSelected() {
    message("");
    selectTable(0);
    requestFocus(tableList);
  }

  /**
   * This method selects a row in the current table, then calls
   * loadEditValues().
   * row		Row index to select.
   */
  private void selectRow(int row) {
    int rowCount = getRowCount();
    if (row >= rowCount) row = rowCount - 1;
    if (row >= 0) {
      int selected = getSelectedIndex(rowList);
      if (selected != row) {
        if (selected >= 0) selectItem(rowList, getItem(rowList, selected), false);
        selectItem(rowList, getItem(rowList, row), true);
      }
      loadEditValues(row);    // notify subclasses
    }
  }

  /*
  * Replaces all occurrences of target in str by replacer
  */
  protected static String replace(String str, String target, String replacer) {
    StringBuffer sb = new StringBuffer();

    if (str != null) {
      int ind1 = 0;
      int ind2 = 0;

      int lenTarget = target.length();

      while (ind2 > -1) {
        ind2 = str.indexOf(target, ind1);
        if (ind2 > -1) {
          sb.append(str.substring(ind1, ind2));
          sb.append(replacer);
          ind1 = ind2 + lenTarget;
        }
      }
      sb.append(str.substring(ind1, str.length()));
    }
    return sb.toString();
  }

  /* permet de supprimer le cache de cellules */
  private void resetLastAccessed() {
    lastAccessedViewRow = -1;
    lastAccessedViewRowNode = null;
    lastAccessedModelRow = -1;
    lastAccessedModelRowNode = null;
  }

  /* hook */
  protected void onTableSelected(Object modelTable) {}

  /**
   * Adds and displays data rows in the current table view.
   * This method is invoked internally when selecting a table in the tree view.
   * Adds one <row> node per data row,
   * and <cell> nodes for each column in the row.
   */
  private void fillRows() {
    int nbColumns = getColumnCount();
    int nbRows = getRowCount();

    for (int row = 0; row < nbRows; row++) {
      Object rowNode = create("row");
      for (int column = 0; column < nbColumns; column++) {
        Object node = getModelCellNode(row, column);
        Object cell = createCell(row, column);
        String val = "";

        if (node != null) {
          val = getDOMText(node);

          val = replace(val, "&lt;", "<");
          val = replace(val, "&gt;", ">");
          val = replace(val, "&amp;", "&");
        }

        setString(cell, "text", val);
        add(rowNode, cell);
      }
      add(rowList, rowNode);
    }
  }

  /** animate edition panel, subclass must do this */
  protected void animateEditPanel() {}

  /**
   * return a cell for the wiewer table
   */
  private Object createCell(int row, int column) {
    Object cell = create("cell");
    setString(cell, "name", "cell" + row + '_' + column);
    return cell;
  }

  /**
   * return a cell text as string
   */
  public String getViewCellValue(int row, int column) {
    if (lastAccessedViewRow != row) {
      lastAccessedViewRow = row;
      lastAccessedViewRowNode = getItem(rowList, row);
    }
    Object cell = getItem(lastAccessedViewRowNode, column);
    return getString(cell, "text");
  }

  /**
   * sets the cell text
   */
  public void setViewCellValue(int row, int column, String value) {
    if (lastAccessedViewRow != row) {
      lastAccessedViewRow = row;
      lastAccessedViewRowNode = getItem(rowList, row);
    }
    Object cell = getItem(lastAccessedViewRowNode, column);
    setString(cell, "text", value);
  }

  /* show the stats */

  public void displayStats(String left, String middle, String right) {
    setString(stat1, "text", left);
    setString(stat2, "text", middle);
    setString(stat3, "text", right);
  }

  /**
   * return the row object in the model
   */
  public Object getModelRowNode(int row) {
    if (lastAccessedModelRow != row) {
      lastAccessedModelRow = row;
      lastAccessedModelRowNode = getDOMNode(table, "data", row);
    }
    return lastAccessedModelRowNode;
  }

  private Object getModelCellNode(int row, int column) {
    Object rn = getModelRowNode(row);
    return getDOMNode(rn, getColumnType(column), 0);
  }

  public String getModelCellValue(int row, int column) {
    return getModelCellValue(getModelRowNode(row), column);
  }

  public String getModelCellValue(Object rowNode, int column) {
    return getModelCellValue(rowNode, getColumnType(column));
  }

  /** return a cell text */
  public String getModelCellValue(Object rowNode, String columnType) {
    String result = "";
    Object node = getDOMNode(rowNode, columnType, 0);

    if (node == null) return result;

    result = getDOMText(node);

    if (result == null) result = "";

    return result;
  }

  public Object getColumnNode(int column) {
    return getDOMNode(columnDefs, "column", column);
  }

  /**
   * return the column name
   */
  public String getColumnName(int column) {
    return getDOMAttribute(getColumnNode(column), "text");
  }

  /**
   * return the column type
   */
  public String getColumnType(int column) {
    return getDOMAttribute(getColumnNode(column), "name");
  }


  public int getColumnCount() {
    return getDOMCount(columnDefs, "column");
  }

  public int getNumberColumnValue() {
    return getNumberColumnName("value");
  }

  public int getNumberColumnName(String columnName) {
    int ret = -1;
    int nb = getColumnCount();

    for (int i = 0; i < nb; i++) {
      if (getColumnType(i).equals(columnName)) {
        ret = i;
        break;
      }
    }
    return ret;
  }


  /**
   * Get the number of objects managed by current table.
   * By default, this returns the number
   * of <data> nodes in the current table model.
   * Descendants should override this method if
   * they use a virtual view (totalRowCount != rows in current view).
   */
  public int getRowCount() {
    return getDOMCount(table, "data");
  }

  /**
   * Make <code>columnDefs</code> reference a new table of column
   * definitions, create new column headers, and associate them
   * to <code>tableView</code>.
   */
  private void loadColumns(Object modelTable) {
    try {
      String header = getDOMText(getDOMNode(modelTable, "header", 0));
      if (header == null) header = getDefaultHeaderName();

      if (headerNode != null && header.equals(headerFileName)) {
        removeAll(rowList);              // remove rows but keep header
        add(rowList, headerNode);        // remount previous header
      } else {
        clearTable();
        headerNode = parse("/" + header);  // load header from specific file
        columnDefs = parseDOM("/" + header);
        headerFileName = header;
        add(rowList, headerNode);
      }
    } catch (IOException e) { message(e); }
  }

  private Adapter createAdapter(Object modelTable) {
    try {
      Object device = getDOMNode(modelTable, "device", 0);
      String adapterClass = getDOMText(device);
      if (adapterClass == null) {
        throw new Exception("missing device class declaration in <device> tag");
      }
      if (adapter != null)
        adapter.stop();

      if (adapter == null || !adapterClass.equals(this.adapterClass)) {
        if (adapter != null) {
          adapter.dispose();
        }
        // fall back to the Modbus adapter when the declared class can't be instantiated
        try {
          adapter = (Adapter) Class.forName(adapterClass).newInstance();
        } catch (Exception e) {
          adapter = (Adapter) Class.forName("com.zentevo.etg.RdeModbusAdapter").newInstance();
        }
        adapter.setModel(this);
        adapter.setView(this);
      }
      this.adapterClass = adapterClass;
      return adapter;

    } catch (Exception e) {
      message(e);
      return null;
    }
  }

  /** read the table rate */
  protected String readRate(Object modelTable) {
    return getDOMText(getDOMNode(modelTable, "rate", 0));
  }

  /*
  * Not implemented for the "Lite" method
  */
  public boolean setModelCellValue(int j, int c, String value) {
    return false;
  }

  /** not implemented, always returns false */
  public boolean setModelCellValue(Object rowNode, int column, String text) {
    return false;
  }

  /** not implemented, always returns false */
  public boolean setModelCellValue(Object rowNode, String columnType, String text) {
    return false;
  }

  /** display an exception as a user message */
  public void message(Exception ex) {
    setString(messageLabel, "text", ex.getMessage());
    ex.printStackTrace();
  }

  /** sets the message label */
  public void message(String message) {
    setString(messageLabel, "text", message);
  }

  protected void applyDefaults() {
    applyStyle();
  }

  /** changes the ui colors */
  protected void applyStyle() {
    // fonts
    setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));

    // colors
    int SELECTED_BG = 0x00DAEFFF;
    int BACKGROUND = 0x909090;
    int EDIT_BACK = 0x00B0B0B0;
    int EDIT_FORE = 0x00EDEDED;
    int MULTI_BACK = 0x00C7C5B2;
    int MULTI_FORE = 0x00E68B2C;
    int FOCUSED_BORDER = 0x00FFFFCC;

    setColors(SELECTED_BG, 0x000000, 0xFFFFFF,
            BACKGROUND, EDIT_BACK, EDIT_FORE,
            MULTI_BACK, MULTI_FORE, FOCUSED_BORDER);
  }

  /**
   * Toggles the viewer between the animated and inactive state.
   */
  public void animateUnanimate() {
    if (table == null) return;
    message("");
    requestFocus(getFocusTarget());
    if ((adapter == null) || !adapter.isStarted()) startAnimation();
    else stopAnimation();
    animateEditPanel();  // modify default edit panel for current table
  }

  /**
   * Starts the animation for the current table.
   */
  private void startAnimation() {
    try {
      adapter.start();
      setBoolean(find("unanimate"), "visible", true);
      setBoolean(find("animate"), "visible", false);
    } catch (Exception e) {
      message(e.getMessage());
    }
  }

  /**
   * Stops (pauses) the animation of current table.
   */
  protected void stopAnimation() {
    if (adapter != null) adapter.stop();
    setBoolean(find("unanimate"), "visible", false);
    setBoolean(find("animate"), "visible", true);
  }

  /** return animation status */
  public boolean isAnimate() {
    if (adapter != null) return adapter.isStarted();
    return false;
  }

  public String getTcpAddress() {
    return tcpAddress;
  }

  public int getRate(){
    return rate;
  }

  /** return the component that should get the focus when starting animation */
  protected Object getFocusTarget() {
    return lastFocus;
  }

  /**
   * displays the host and definition file used for the viewer
   */
  protected void updateTcpAddress(Applet applet) {
    if (applet != null) {
      tcpAddress = applet.getDocumentBase().getHost();
      if (tcpAddressField == null) {
        System.out.println("missing tcpAddress identifier in rde.xml");
        return;
      }
      setString(tcpAddressField, "text", tcpAddress);
    } else {
      setString(tcpAddressField, "text", (tcpAddress + ":" + zipName));
    }
  }

  /**
   * Scrolls the selected row in view.
   */
  protected void scrollToSelected() {
    doLayout(rowList);
    Rectangle row = getRectangle(getSelectedItem(rowList), "bounds");
    if (row == null) return;
    scrollToVisible(rowList, row.x, row.y, 0, row.height);
  }

  /** destroy all resources allocated by this instance */
  public boolean destroy() {
    if (adapter != null) adapter.dispose();
    return super.destroy();
  }

  /** resolve a path for an InputStream lookup */
  protected abstract String resolvePath(String path);

  protected abstract String getDirectory(String tcpHost);

  protected String getEditionTableName() {
    return "editionTable.xml";
  }

  protected String getDefaultHeaderName() {
    return "dataheader.xml";
  }

  /* DOM editing, on the nodes that parseDOM builds: a node is a chain of
     {key, value, next} entries that starts with {":class", tag}; the children
     of one tag are a list linked by their ":next" entries. */

  /** reads a DOM from a resource of the jar */
  protected Object parseDOM(String path) throws IOException {
    InputStream in = getClass().getResourceAsStream(resolvePath(path));
    if (in == null) throw new IOException("missing resource " + path);
    return parseDOM(in);
  }

  /** appends a new child node, or makes a root node when parent is null */
  protected Object createTag(Object parent, String name) {
    return createTag(parent, name, -1);
  }

  /** inserts a new child node at index, -1 appends */
  protected Object createTag(Object parent, String name, int index) {
    Object node = new Object[] {":class", name.intern(), null};
    if (parent != null) insertTag(parent, name, node, index);
    return node;
  }

  /** appends an entry list, such as the children of a base set, to a node */
  protected void insertTag(Object parent, Object entries) {
    Object[] last = (Object[]) parent;
    while (last[2] != null) last = (Object[]) last[2];
    last[2] = entries;
  }

  /** inserts node among the children of parent named name, at index, -1 appends */
  protected void insertTag(Object parent, String name, Object node, int index) {
    String key = name.intern();
    Object previous = null;
    Object next = getEntry(parent, key);
    for (int i = 0; next != null && i != index; i++) {
      previous = next;
      next = getEntry(next, ":next");
    }
    if (previous == null) setEntry(parent, key, node);
    else setEntry(previous, ":next", node);
    setEntry(node, ":next", next);
  }

  /** unlinks node from the children of parent named name */
  protected void removeTag(Object parent, String name, Object node) {
    String key = name.intern();
    Object previous = null;
    for (Object n = getEntry(parent, key); n != null; n = getEntry(n, ":next")) {
      if (n == node) {
        if (previous == null) setEntry(parent, key, getEntry(node, ":next"));
        else setEntry(previous, ":next", getEntry(node, ":next"));
        setEntry(node, ":next", null);
        return;
      }
      previous = n;
    }
  }

  protected void setNodeText(Object node, String text) {
    setEntry(node, ":text", text);
  }

  private static Object getEntry(Object node, String key) {
    for (Object[] e = (Object[]) node; e != null; e = (Object[]) e[2])
      if (e[0] == key) return e[1];
    return null;
  }

  /** sets the value of key, a null value removes the entry */
  private static void setEntry(Object node, String key, Object value) {
    Object[] previous = null;
    for (Object[] e = (Object[]) node; e != null; previous = e, e = (Object[]) e[2]) {
      if (e[0] == key) {
        if (value != null) e[1] = value;
        else previous[2] = e[2];       // never the first entry, which is ":class"
        return;
      }
    }
    if (value != null) previous[2] = new Object[] {key, value, null};
  }
}
