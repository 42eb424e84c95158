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

public abstract class Rdv extends thinlet.c implements RdvModel, RdvView {

  /* controller data */

  protected Object root = null;        // Rdv-specific model
  protected Object headerNode;             // <table> node of columns viewable for current table
  protected Object lastFocus;
  protected Object tableView;
  protected Object currentTable;           // model of current table
  protected Object columnDefs;             // <header> xml file declaring columns on the view
  protected Object treeView;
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
  protected String tcpHost;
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
      tcpHost = applet.getDocumentBase().getHost();
    } else {
      tcpHost = "localhost";
    }

    loadLayout("/rdv.xml");
    root = loadDefinitions();

    if (root == null) return;  // can't initialize rdv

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
      treeView = find("treeView");
      toolbar = find("toolbar");
      mainSplitPanel = find("mainSplitPanel");
      tableView = find(mainSplitPanel, "tableView");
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
        tcpHost = "localhost";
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
      if (tcpHost == null || tcpHost.length() == 0) return null;
      in = new ConfigStore(tcpHost,(getDirectory(tcpHost) + zipName)).readEntry("rdt.xml");
      rdt = a(in);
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
      removeAll(treeView);             // remove tables from previous equipment
      clearTable();
      resetLastAccessed();            // reset row caches

      if (root == null) root = loadDefinitions();
      int tot = a_13(root, "table");      // number of tables
      if (tot == 0) return;
      for (int i = 0; i < tot; i++) {
        Object model = a(root, "table", i);
        Object tname = a(model, "name", 0);
        Object node = create("node");
        setString(node, "text", b_6(tname));
        add(treeView, node);
      }

      if (index == -1) index = tot - 1;
      Object row = getItem(treeView, index);
      if (row != null) {
        selectItem(treeView, row, true);
        selectTable(0);
        setLead(treeView, row);
        requestFocus(treeView);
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
    removeAll(tableView);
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
        currentTable = a(root, "table", getSelectedIndex(treeView));
        if (currentTable == null) return;
        createAdapter(currentTable);   // isolate device interface
        loadColumns(currentTable);     // initialize header view
        onTableSelected(currentTable);
        fillRows();                    // add data contents from model/adapter
        selectRow(row);                // select default row
        scrollToSelected();            // ensure visibility
        repaint(mainSplitPanel);

        // Lecture vitesse et affichage
        Object rateField = find("rateField");
        rate = Integer.parseInt(readRate(currentTable));
        setString(rateField, "text", readRate(currentTable));

      } else {
        message("bad tree index " + row);
      }
    } catch (Exception e) { message(e); }
  }

  /** row changed listener */

  protected void rowChanged(int row) {
  }

  /** remember the last focus */

  public boolean setFocus(Object component) {
    if (component == tableView || component == treeView) {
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
    requestFocus(treeView);
  }

  /**
   * This method selects a row in the current table, then calls
   * rowChanged().
   * row		Row index to select.
   */
  private void selectRow(int row) {
    int rowCount = getRowCount();
    if (row >= rowCount) row = rowCount - 1;
    if (row >= 0) {
      int selected = getSelectedIndex(tableView);
      if (selected != row) {
        if (selected >= 0) selectItem(tableView, getItem(tableView, selected), false);
        selectItem(tableView, getItem(tableView, row), true);
      }
      rowChanged(row);    // notify subclasses
    }
  }

  /*
  * Replaces all occurrences of target in str by replacer
  */
  protected static String replaceAll(String str, String target, String replacer) {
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
      getModelRowNode(row);
      Object rowNode = create("row");
      for (int column = 0; column < nbColumns; column++) {
        Object node = getModelCellNode(row, column);
        Object cell = createCell(row, column);
        String val = "";

        if (node != null) {
          val = b_6(node);

          val = replaceAll(val, "&amp;", "&");
          val = replaceAll(val, "&lt;", "<");
          val = replaceAll(val, "&gt;", ">");
        }

        setString(cell, "text", val);
        add(rowNode, cell);
      }
      add(tableView, rowNode);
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
      lastAccessedViewRowNode = getItem(tableView, row);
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
      lastAccessedViewRowNode = getItem(tableView, row);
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
      lastAccessedModelRowNode = a(currentTable, "data", row);
    }
    return lastAccessedModelRowNode;
  }

  private Object getModelCellNode(int row, int column) {
    Object rn = getModelRowNode(row);
    return a(rn, getColumnType(column), 0);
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
    Object node = a(rowNode, columnType, 0);

    if (node == null) return result;

    result = b_6(node);

    if (result == null) result = "";

    return result;
  }

  public Object getColumnNode(int column) {
    return a(columnDefs, "column", column);
  }

  /**
   * return the column name
   */
  public String getColumnName(int column) {
    return a(getColumnNode(column), "text");
  }

  /**
   * return the column type
   */
  public String getColumnType(int column) {
    return a(getColumnNode(column), "name");
  }


  public int getColumnCount() {
    return a_13(columnDefs, "column");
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
    return a_13(currentTable, "data");
  }

  /**
   * Make <code>columnDefs</code> reference a new table of column
   * definitions, create new column headers, and associate them
   * to <code>tableView</code>.
   */
  private void loadColumns(Object modelTable) {
    try {
      String header = b_7(modelTable, "header");
      if (header == null) header = getDefaultHeaderName();

      if (headerNode != null && header.equals(headerFileName)) {
        removeAll(tableView);              // remove rows but keep header
        add(tableView, headerNode);        // remount previous header
      } else {
        clearTable();
        headerNode = parse("/" + header);  // load header from specific file
        columnDefs = parseDOM("/" + header);
        headerFileName = header;
        add(tableView, headerNode);
      }
    } catch (IOException e) { message(e); }
  }

  private Adapter createAdapter(Object modelTable) {
    try {
      Object device = a(modelTable, "device", 0);
      String adapterClass = b_6(device);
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
    return b_6(a(modelTable, "rate", 0));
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
    if (currentTable == null) return;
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
    return tcpHost;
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
      tcpHost = applet.getDocumentBase().getHost();
      if (tcpAddressField == null) {
        System.out.println("missing tcpAddress identifier in rde.xml");
        return;
      }
      setString(tcpAddressField, "text", tcpHost);
    } else {
      setString(tcpAddressField, "text", (tcpHost + ":" + zipName));
    }
  }

  /**
   * Scrolls the selected row in view.
   */
  protected void scrollToSelected() {
    doLayout(tableView);
    Rectangle row = getRectangle(getSelectedItem(tableView), "bounds");
    if (row == null) return;
    scrollToVisible(tableView, row.x, row.y, 0, row.height);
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
}
