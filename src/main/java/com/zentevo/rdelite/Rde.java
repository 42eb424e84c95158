/*
 * Edits table definitions held in an XML DOM. The `database` holds `table` tags, and each table
 * holds `data` row tags. A row's selection copies its model cells, unescaped, into a split edit
 * panel, and `execUpdate` writes them back escaped after a name-uniqueness check. New, copy,
 * paste, delete and rename handlers act on whichever list has focus; dialogs are parsed from XML
 * resources, and their `exec*` handlers close them and rebuild the tree with `loadTree`. Saving
 * serialises the tables through `writeXml` into a `definitions` document and writes it through
 * `RemoteFile`, after checking the password stored on the target host where a dialog or remote
 * host is involved.
 */
package com.zentevo.rdelite;

import java.applet.Applet;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.StringTokenizer;

public abstract class Rde extends Rdv
{
    /**
     * `editPanel` is the `editTable` child of `splitEditPanel`, and column editors are looked up
     * inside it. `clipBoard` holds either a `table` node or a `data` row node, and that node's
     * class decides which paste runs.
     */
    public Object editPanel			= null;
    public Object splitEditPanel	= null;
    public Object clipBoard			= null;
	
    /**
     * Tracks whether `splitEditPanel` currently sits in `mainSplitPanel`; `isEditing` reads it,
     * and only `showEditPanel` changes it.
     */
    boolean editPanelShown			= false;
    /**
     * Name of the layout resource last parsed into `splitEditPanel`; `onTableSelected` reparses
     * only when the resolved name differs.
     */
    private String editionName	    = "";
    
    /**
     * Subclass hooks: `isEditable` gates `execUpdate`; the password path is read by
     * `verifyPassword` and `execChangePassword`; save path, prefix and archive name are
     * concatenated into the save target.
     */
    protected abstract boolean isEditable();
    protected abstract String getPasswordPath(String host);
    protected abstract String  getBasePath();
    protected abstract String getSavePath(String host);
    protected abstract String getSavePrefix(String host);
    
    //*********************************************************************
    // Constructors
    //*********************************************************************
    public Rde(){}
    public Rde(Applet applet)
    { 
        super(applet); 
    }

    //*********************************************************************
    // Initialization
    //*********************************************************************
    @Override
    public void init()
    {
        // The base path is static on `RemoteFile`, so it is set before anything later in this
        // class builds a `RemoteFile`.
        RemoteFile.setBasePath(getBasePath());
        // A standalone run uses `"localhost"`, which `showSaveDialog` treats as a save with no
        // password dialog.
        if(applet != null)tcpAddress = applet.getDocumentBase().getHost();
        else              tcpAddress = "localhost"; 
        
        //// Parse the RDE main GUI file from the jar
        loadLayout("/rde.xml");
        
        // Inside an applet the `saveAs` control is removed from the loaded layout, leaving only
        // saving back to the document's host.
        if(applet != null)
        {
            remove(find("saveAs"));
        }
        
        database = loadDefinitions();
        // When definitions fail to load, no table is created and the tree stays unloaded.
        if(database == null)return;

        ////load xml database into gui objects
        createTable("Empty", "default", "1000", 0);
        loadTree(0); 
    }

    //*********************************************************************
    // GUI Action handlers
    //*********************************************************************
    @Override
    public void rowSelected() 
    {
        // The superclass updates the selection first, so the index read below is the newly
        // selected row.
        super.rowSelected();
        ////Set the values from the selected index into the editor
        loadEditValues(getSelectedIndex(rowList));
    }

    //*********************************************************************
    // ActionHandlers
    //*********************************************************************
    @Override
    protected void clearTable()
    {
        super.clearTable();       
        // Hiding the editor first puts `rowList` back into `mainSplitPanel` before the split panel
        // is torn down. Nulling both panels makes the next `onTableSelected` parse a fresh one.
        if(splitEditPanel != null)
        {
            if(this.isEditing())this.showEditPanel(false);
            remove(splitEditPanel);
            remove(editPanel);
            removeAll(splitEditPanel);
            removeAll(editPanel);
            splitEditPanel	= null;
            editPanel		= null;
        }
    }
    
    @Override
    public void animateEditPanel()
    {
        loadEditValues(getSelectedIndex(rowList));
    }
    
    @Override
    protected void loadEditValues(int r)
    {
        // A negative index, meaning no selected row, leaves the editor untouched.
        if(r < 0)return;
        
    	int n = getColumnCount();
    	for(int i=0; i<n; i++)
    	{
            // Cells are stored escaped. `&amp;` is decoded last so stored `a&amp;lt;b` comes back
            // as `a&lt;b`, exactly what was typed, not `a<b`.
            String v = getModelCellValue(r, i);
            ////xml entities will be converted when saving
            v = replace(v, "&lt;", "<");
            v = replace(v, "&gt;", ">");
            v = replace(v, "&amp;", "&");
            // `setEditValue` has an empty body in this class, so values reach the editor widgets
            // only through an override.
            setEditValue(getModelRowNode(r), i, v);    		
    	}
    }

    ////Enter value into selected row
    protected void storeEditValues(int r)
    {
        // Reads each column editor's text back into row `r`. The list view is refreshed only for
        // cells whose model write returned true.
        if(r < 0)return;
        
    	int n = getColumnCount();

    	for(int i=0; i<n; i++)
    	{
            String v = getColumnText(i);
            // A false return (unknown column type, missing row node, or a failed adapter write
            // while animating) keeps the view cell unchanged.
            if(this.setModelCellValue(r, i, v))
                    setViewCellValue(r, i, v);
    	}
    }
    
    public void execCancel()
    {
        loadEditValues(getSelectedIndex(rowList));
    }
    
    //*********************************************************************
    // functional methods
    //*********************************************************************
    public void execNewRow()
    {
        int i = getSelectedIndex(rowList);
        // The new row goes just below the selection; a selection index of -1 makes it row 0.
        i++;
        Object r = createRowModel(i);
        // A null means the table is at its 32-row limit with a named last row.
        if(r == null)return;

        int n = this.getColumnCount();
        this.selectTable(i);

        for(int j=0; j<n; j++)
        {
            // The new row's model values are decoded the same way as in `loadEditValues` and
            // pushed to the editor.
            String v = this.getModelCellValue(r, j);
            ////xml entities will be converted when saving
            v = replace(v, "&lt;", "<");
            v = replace(v, "&gt;", ">");
            v = replace(v, "&amp;", "&");
            this.setEditValue(r, j, v);    		
        }
        
        // While editing, the cursor moves to the first enabled column; otherwise keyboard focus
        // returns to the row list.
        if(this.isEditing())
            this.focusFirstColumn();
        else
        {
            setLead(rowList, getSelectedItem(rowList));
            requestFocus(rowList);
        }
    }

    /**
     * Keeps a table at no more than 32 rows. At 32, a new row is allowed only when the last row's
     * first column is empty, and that blank row is removed after the insert so the count stays 32.
     */
    public Object createRowModel(int rowIndex)
    {
        if(table == null)return null;
        
        boolean reached = false;
    	int nrows = this.getRowCount();
    	// Below 32 rows the insert is unconditional; `createTable` relies on this to build its 32
    	// blank rows by calling with -1.
    	if(nrows == 32)
    	{
            String v =  this.getModelCellValue(nrows-1, 0);
            if(v == null || v.equals(""))
                reached = true;
            else
            {
                this.messageDialog("Number of max lines reach");
                return null;
            }
    	}
    	
    	Object row = this.createTag(table, "data", rowIndex);
    	
    	if(reached)
        {
    		// The removed index is `nrows` when `rowIndex` lies within the old rows (with 32 rows,
    		// `rowIndex` 5 gives 32), and `nrows-1` otherwise (`rowIndex` -1 or 32 gives 31).
    		Object n = getModelRowNode(rowIndex >= 0 && rowIndex < nrows ? nrows : nrows - 1);
	        this.removeTag(table, "data", n);
        }
    	
        return row;
    }

    public void execPastRow(Object r)
    {
    	if(r == null)return;
   	
        // Only row nodes are pasted here; table nodes go through `execPasteTable`.
        if(!this.getClass(r).equals("data"))return; 
    	
        int c = getSelectedIndex(rowList);
        if(c < 0)return;
        
        Object node = getModelRowNode(c);
        if(table == null)return;
        
        // Passing -1 checks every row, including the selected one, for the pasted name.
        boolean nameExist = this.isNameTaken(getModelCellValue(r, 0), -1);
        
    	int n = getColumnCount();
    	
        // A duplicate name opens the editor, because the pasted values are then only staged there
        // for the user to rename before `execUpdate`.
        if(!isEditing() && nameExist)
            this.showEditPanel(true);
        
        for(int i=0; i<n; i++)
        {
            // Values are decoded because `setModelCellValue` escapes again; skipping this would
            // turn a stored `&lt;` into `&amp;lt;`.
            String v = getModelCellValue(r, i);
            ////xml entities will be converted when saving
            v = replace(v, "&lt;", "<");
            v = replace(v, "&gt;", ">");
            v = replace(v, "&amp;", "&");
            // A unique name overwrites the selected row's model in place, and the view is
            // refreshed below by `selectTable`.
            if(!nameExist)
                setModelCellValue(node, i, v);
            else
                setEditValue(r, i, v);    					
        }
       	
	if(!nameExist)
        {
            this.selectTable(c);

            if(!isEditing())
            {
                setLead(rowList, getSelectedItem(rowList));
                requestFocus(rowList);
            }
	}
        else
        {
            this.focusFirstColumn();
        }
    }

    @Override
    public boolean setModelCellValue(int r, int c, String v)
    {
        // Row index is resolved to the row node, then column index to the column's tag name,
        // ending in the string overload.
        return this.setModelCellValue(getModelRowNode(r), c, v);
    }

    @Override
    public boolean setModelCellValue(Object n, int c, String v)
    {
        return this.setModelCellValue(n, this.getColumnType(c), v);    	
    }

    /**
        Set the value of the m tag of the row node n to v
    */
    @Override
    public boolean setModelCellValue(Object n, String m, String v)
    {
        // get value from column, and stuff it into the database
        if(v == null)v = "";
        
        ////xml entities will be converted when saving
        v = replace(v, "&", "&amp;");
        // `&` was escaped on the line before, so the `&` these replacements add is not escaped
        // again: `a<b` becomes `a&lt;b`.
        v = replace(v, "<", "&lt;");
        v = replace(v, ">", "&gt;");
        
        // Escaping happens before these checks, but a null tag name or row node returns false
        // without writing anything.
        if(m == null)return false;
        if(n == null)return false; // model probably hasn't been created

        // While animating, only the `value` column is written, live through the adapter; other
        // columns are skipped but still report true.
        if(isAnimate())
        {
            if(m.equals("value"))
            {
                try
                { 
                    
                        this.adapter.write(n, v); 
                }
                catch(Exception e)
                { 
                    // Failure is reported and returned as false, so `storeEditValues` skips the
                    // view update for that cell.
                    message(e.getMessage()); 
                    return false; 
                }
            }
        }
        else
        {
            Object tag = this.getDOMNode(n, m, 0);
            // A missing child tag is created only for non-empty text, so clearing an absent field
            // adds no empty tag, while an existing tag is set to `""`.
            if(tag == null && !v.equals(""))
                tag = this.createTag(n, m, 0);

            if(tag != null)
                this.setNodeText(tag, v);                    
        }  
        return true;
    }
    
    public void execCopy()
    {
        // The copy source follows keyboard focus; with neither list focused the clipboard is
        // emptied.
        if(getFocusOwner() == tableList)this.execCopyTable();
        else
        if(getFocusOwner() == rowList)this.execCopyRow();
    	else clipBoard = null;
    }
    
    public void execCopyTable()
    {
        // Holds a reference to the live table node; the detached copy is made only at paste time,
        // so edits made before pasting show up in the paste.
        clipBoard = table;
        requestFocus(tableList);
    }
    
    public void execCopyRow()
    {
        // With no selected row this stores whatever `getModelRowNode(-1)` returns;
        // `showPastDialog` ignores a null clipboard.
        clipBoard = getModelRowNode(getSelectedIndex(rowList));
        requestFocus(rowList);
    }
    
    public void execPasteTable(Object dialog, Object nameField)
    {
        try
        {
            if(clipBoard == null)return;
            if(!getClass(clipBoard).equals("table"))return;
            String name = getString(nameField, "text");
            // An empty name keeps the dialog open and refocuses the field.
            if(name == null || name.length() == 0)
            {
                this.messageDialog("Table name can't be null");
                requestFocus(nameField);
                return;
            }
            closeDialog(dialog);
            StringBuffer sb = new StringBuffer();
            // Serialising the clipboard table and parsing the UTF-8 bytes back gives a deep copy
            // detached from the original, whose `name` tag can then be changed.
            writeXml(0, 0, (Object[])clipBoard, null, sb);
            ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
            Object pastedTable = this.parseDOM(bis);
            this.setNodeText(this.getDOMNode(pastedTable, "name", 0), name);
            int tIndex = getSelectedIndex(tableList);
            // The copy is inserted just after the selected table, and the tree is reloaded with it
            // selected.
            tIndex++;
            this.insertTag(database, "table", pastedTable, tIndex);
            this.loadTree(tIndex);   
        }
        catch(Exception i)
        {
            this.messageDialog("Problem pasting object: "+i.getMessage());
        }
    }
    
    public void execDeleteRow(Object dialog)
    {
        closeDialog(dialog);
        if(table == null)return;
        int r = getSelectedIndex(rowList);
    	// The selected row is removed and a blank row is appended with -1, so a 32-row table stays
    	// at 32. The same index is reselected, which now holds the following row.
    	if(getRowCount() > 0)
	{
            Object rowNode = this.getModelRowNode(r);
            this.removeTag(table, "data", rowNode);
            createRowModel(-1);
            this.selectTable(r);
            setLead(rowList, getSelectedItem(rowList));
            requestFocus(rowList);
	}
    }
    
    public void execNewTable(Object dialog, Object nameField, Object baseSetField)
    {
        String name = getString(nameField, "text");
        if(name == null || name.length() == 0)
        {
            this.messageDialog("Table name can't be null");
            requestFocus(nameField);
            return;
        }
        String baseSet = getString(baseSetField, "text");
        this.closeDialog(dialog);
        int tIndex = getSelectedIndex(tableList);
        // Example: with 3 tables and table 1 selected, the new table goes to index 2. An index not
        // below the count becomes -1 before reaching `createTable`.
        if(tIndex < getCount(tableList))tIndex++;
        else tIndex = -1;
        // `baseSet` names the template resource `/<baseSet>.xml` loaded by `createTable`; the rate
        // starts at `"1000"`.
        createTable(name, baseSet, "1000", tIndex);
        this.loadTree(tIndex);
    }
    
    public void execRenameTable(Object dialog, Object nameField)
    {
        String name = getString(nameField, "text");
        if(name == null || name.length() == 0)
        {
            this.messageDialog("Table name can't be null");
            requestFocus(nameField);
            return;
        }
        this.closeDialog(dialog);
        int tIndex = getSelectedIndex(tableList);
        // Renames the current `table`, then reloads the tree at the same index to show the new
        // name.
        this.setNodeText(this.getDOMNode(table, "name", 0), name);
        this.loadTree(tIndex);
    }

    public void execDeleteTable(Object dialog)
    {
        this.closeDialog(dialog);
        int i = getSelectedIndex(tableList);
        // The count is taken before removal, so deleting the last of 4 tables (index 3) reloads at
        // index 2; other deletions keep the index, now on the next table.
        int n = this.getDOMCount(database, "table");
        this.removeTag(database, "table", table);
        if(i == n-1)i--;
        this.loadTree(i);
    }

    public void execChangePassword(Object dialog, Object passwordField, Object newPasswordField, Object confirmField)
    {
        String newp = getString(newPasswordField, "text");
        // The new password must match its confirmation before the host is contacted.
        if(!newp.equals(getString(confirmField, "text")))
        {
            messageDialog("Invalid new password interred");
            return;
        }
        try
        {
            String sourcePath = this.getPasswordPath(this.tcpAddress);
            RemoteFile server = new RemoteFile(this.tcpAddress, sourcePath);
            // The stored password is trimmed and compared with the entered old one; each failure
            // refocuses the old-password field and leaves the dialog open.
            String old = server.read();
            if(old == null)
            {
                messageDialog("old password == null!!!");
                requestFocus(passwordField);                
                return;
            }
            if(!old.trim().equals(this.getString(passwordField, "text")))
            {
                messageDialog("Invalid password");
                requestFocus(passwordField);                
                return;
            }

            // A second `RemoteFile` is built for the write, and the dialog closes only after the
            // write returns.
            server = new RemoteFile(this.tcpAddress, sourcePath);
            server.write(newp);
            closeDialog(dialog);
        }
        catch(MalformedURLException mue)
        {
            messageDialog("Could not load password file: " + mue.getMessage());
        }
        catch(IOException ie)
        {
            messageDialog("Could not load password file: " + ie.getMessage());
        }
    }
    
    /**
     * Used after `execTcpAddress` picks a remote host: once the password checks out, the password
     * control is enabled and definitions are loaded as in `init`. A null dialog does nothing.
     */
    public void execLoadSecureAppli(Object dialog, Object passwordField)
    {
        if(dialog != null)
        {
            try
            {
                this.verifyPassword(tcpAddress, this.getString(passwordField, "text"));
            }
            catch(Exception e)
            {
                messageDialog(e.getMessage());
                return;
            }

            closeDialog(dialog);
            Object control = this.find("changePassword");
            if(control != null)
                this.setBoolean(control, "enabled", true);
            ////load xml database into gui objects
            database = loadDefinitions();
            if(database == null)return;
            createTable("Empty", "default", "1000", 0);
            loadTree(0);  
        }
    }

    public void execSave(Object dialog, Object passwordField)
    {
        try
        {
            // A dialog means a password was entered; the null-dialog call from `showSaveDialog`
            // for localhost skips the check.
            if(dialog != null)
            {
                try
                {
                    this.verifyPassword(tcpAddress, this.getString(passwordField, "text"));
                }
                catch(Exception e)
                {
                    messageDialog(e.getMessage());
                    return;
                }
                this.closeDialog(dialog);
            }
            this.requestFocus(this.getFocusOwner());
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            sb.append("<definitions>\n");
            // Index 1 is the second `table` tag, and `writeXml` follows `:next` links to every
            // later sibling, so all tables except the first are written.
            Object tables = this.getDOMNode(database, "table", 1);
            try{this.writeXml(0, 0, (Object[])tables, null, sb);}
            catch(Exception e){messageDialog("Error converting to xml format: " + e.getMessage());}
            sb.append("</definitions>\n");
            // The target is save path plus prefix plus `zipName`, for example the default
            // `rdt.zip`; `rdt.xml` is passed as the entry name with the buffered text.
            RemoteFile server = new RemoteFile(this.tcpAddress, this.getSavePath(this.tcpAddress) + this.getSavePrefix(this.tcpAddress) + this.zipName);
            server.write("rdt.xml", sb);
        }
        catch(IOException ie)
        {
            messageDialog("Could not save: " + ie.getMessage());
        }
    }
  
    public void execSaveAs(Object dialog, Object tcpAddressField, Object passwordField)
    {
        try
        {
            String fullpath = this.getString(tcpAddressField, "text");
            // The field is read as `host:path`: `srv:a.zip` gives host `srv` and path `a.zip`;
            // `srv` alone keeps path `rdt.zip`; an empty field keeps `localhost` and `rdt.zip`.
            StringTokenizer st = new StringTokenizer(fullpath, ":");
            String host = "localhost";
            String path = "rdt.zip";
            if(st.hasMoreTokens())
                host = st.nextToken().trim();
            if(st.hasMoreTokens())
                path = st.nextToken().trim();
            // Only a non-localhost target asks for its password, and it is checked against that
            // target host rather than the current one.
            if(!host.equals("localhost"))
            {
                try
                {
                    this.verifyPassword(host, this.getString(passwordField, "text"));
                }
                catch(Exception e)
                {
                    messageDialog(e.getMessage());
                    return;
                }
            }
            this.closeDialog(dialog);
            this.requestFocus(this.getFocusOwner());
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            sb.append("<definitions>\n");
            Object tables = this.getDOMNode(database, "table", 1);
            try{this.writeXml(0, 0, (Object[])tables, null, sb);}
            catch(Exception e){messageDialog("Error converting to xml format: " + e.getMessage());}
            sb.append("</definitions>\n");      
            RemoteFile server = new RemoteFile(host, this.getSavePath(host) + this.getSavePrefix(host) + path);
            server.write("rdt.xml", sb);
        }
        catch(IOException ie)
        {
            messageDialog("Could not save: " + ie.getMessage());
        }
    }

    /**
     * Reads the host's stored password, trims it and compares it with the given one. Every failure
     * becomes a plain `Exception` carrying a readable message for the caller's dialog, so a normal
     * return is always true.
     */
    public boolean verifyPassword(String host, String password) throws Exception
    {
        try
        {
            String sourcePath = this.getPasswordPath(host);
            RemoteFile server = new RemoteFile(host, sourcePath);
            String old = server.read();
            if(old == null)throw new Exception("old password == null!!!");
            if(!old.trim().equals(password))
                throw new Exception("Invalid Password");
        }
        catch(MalformedURLException mue)
        {
            throw new Exception("Could not load password file: " + mue.getMessage());
        }
        catch(IOException ie)
        {
            throw new Exception("Could not load password file: " + ie.getMessage());
        }
        return true;
    }
    
    private Object createTable(String name, String baseSet, String rate, int tableIndex)
    {
        // The new tag becomes the current `table` before it is filled, so the following calls and
        // `createRowModel` work on it.
        table = this.createTag(database, "table", tableIndex);
        try
        {
            Object base = this.parseDOM("/" + baseSet + ".xml");
            // The template is read from `/<baseSet>.xml`, and the entry at index 2 of its parsed
            // node array is inserted into the new table.
            this.insertTag(table, ((Object[])base)[2]);
        }
        catch(IOException i)
        {
            message(i);
            return null;
        }
        this.setNodeText(this.createTag(table, "name"), name);
        this.setNodeText(this.createTag(table, "rate"), rate);
    	// With fewer than 32 rows each call appends unconditionally, so these calls give exactly
    	// 32 blank rows.
    	for(int i=0; i<32; i++)createRowModel(-1);  
        return table;
    }
    
    public void closeDialog(Object dialog)
    {
        this.remove(dialog);
    }
    
    /**
     * The delete dialog shown depends on which list has focus; any other focus does nothing.
     */
    public void showDeleteDialog()
    {
        try
        {
            if(table == null)return;
            Object focus = this.getFocusOwner();
            if(focus == tableList)
                    this.showDeleteTableDialog();
            else
            if(focus == rowList)
                    this.showDeleteRowDialog();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void showDeleteTableDialog()
    {
        if(table == null)return;
        // Index 0 holds the `Empty` table that `init` creates, and it cannot be deleted here.
        if(getSelectedIndex(tableList) == 0)
        {
            this.messageDialog("Forbiden to delete this table");
            return;
        }
        try
        {
            Object databaseDialog = this.parse("/deleteTableDialog.xml");
            Object label = this.find(databaseDialog, "label");
            Object t = this.getSelectedItem(tableList);
            this.setString(label, "text", "Delete table " + this.getString(t, "text"));
            this.add(databaseDialog);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void showDeleteRowDialog()
    {
        if(table == null)return;
        try
        {
            Object rowDialog = this.parse("/deleteRowDialog.xml");
            this.add(rowDialog);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Default dialog title for every message in this class.
     */
    public void messageDialog(String msg)
    {
        messageDialog("RDE", msg);
    }
    
    public void messageDialog(String title, String msg)
    {
        try
        {
            // The resource's root gets the title, and its `messageBody` component gets the
            // message.
            Object messageDialog = this.parse("/messageDialog.xml");
            this.setString(messageDialog, "text", title);
            Object textArea = this.find(messageDialog, "messageBody");
            this.setString(textArea, "text", msg);
            this.add(messageDialog);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void showChangePasswordDialog()
    {
        try
        {
            Object changePasswordDialog = this.parse("/changePasswordDialog.xml");
            this.add(changePasswordDialog);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void showSaveDialog()
    {
        try
        {
            message("");
            // Localhost saves straight away with no password; any other host first shows the save
            // dialog for a password.
            if(this.getTcpAddress().equals("localhost"))
            {
                this.execSave(null, null);
            }
            else
            {
                Object loadDialog = this.parse("/saveDialog.xml");
                this.add(loadDialog);
            }
        }
        catch(Exception i)
        {
            message(i.getMessage());
            i.printStackTrace();
        }
    }

    public void showSaveAsDialog()
    {
        try
        {
            message("");
            Object loadDialog = this.parse("/saveAsDialog.xml");
            this.add(loadDialog);
        }
        catch(Exception i)
        {
            message(i.getMessage());
            i.printStackTrace();
        }
    }

    public void showPasswordDialog()
    {
        try
        {
            message("");
            Object loadDialog = this.parse("/loadSecureAppliDialog.xml");
            this.add(loadDialog);
        }
        catch(Exception i)
        {
            message(i.getMessage());
            i.printStackTrace();
        }
    }
    
    public void showNewDialog()
    {
        // With the row list focused, a row is added and the editor opened on it; with the table
        // list focused, the new-table dialog opens.
        if(getFocusOwner() == rowList)
        {
            this.execNewRow();
            if(!this.isEditing())this.showEditPanel(true);
            this.focusFirstColumn();
        }
        else
        if(getFocusOwner() == tableList)this.showNewTableDialog();
    }
    
    public void showNewTableDialog()
    {
        try
        {
            message("");
            requestFocus(tableList);
            Object newTableDialog = this.parse("/newTableDialog.xml");
            this.add(newTableDialog);
        }
        catch(Exception i)
        {
            message(i.getMessage());
            i.printStackTrace();
        }
    }

    public void showRenameTableDialog()
    {
        if(table == null)return;
        if(getSelectedIndex(tableList) == 0)
        {
            this.messageDialog("Forbiden to rename this table");
            return;
        }
        try
        {
            Object renameTableDialog = this.parse("/renameTableDialog.xml");
            this.add(renameTableDialog);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void showPastDialog()
    {
        if(table == null)return;
        if(clipBoard == null)return;
        // The clipboard node's class picks table paste or row paste; other classes do nothing.
        if(this.getClass(clipBoard).equals("table"))this.showPastTableDialog();
        else
        if(this.getClass(clipBoard).equals("data"))this.showPastRowDialog();
    }

    public void showPastRowDialog()
    {
        if(table == null)return;
        if(!this.getClass(clipBoard).equals("data"))return; 
        // Row paste needs row-list focus and runs at once, with no dialog.
        if(getFocusOwner() != rowList)return;
        try
        {
            message("");
            if(clipBoard != null)this.execPastRow(clipBoard);
        }
        catch(Exception i)
        {
            message(i.getMessage());
            i.printStackTrace();
        }
    }
    
    public void showPastTableDialog()
    {
        if(table == null || clipBoard == null)return;
        if(!this.getClass(clipBoard).equals("table"))return; 
        // Table paste needs table-list focus and a dialog for the new table name.
        if(getFocusOwner() != tableList)return;
        try
        {
            message("");
            Object pasteTableDialog = this.parse("/pasteTableDialog.xml");
            this.add(pasteTableDialog);
        }
        catch(Exception i)
        {
            message(i.getMessage());
            i.printStackTrace();
        }
    }
    
    //*********************************************************************
    // Communication with the db
    //*********************************************************************
    @Override
    protected void onTableSelected(Object table)
    {
        try
        {
            // The layout resource comes from the database's `edition` tag when present, otherwise
            // from `getEditionTableName`.
            String editionName = null;
            Object edition = this.getDOMNode(database, "edition", 0);
            if(edition == null)
                editionName = this.getEditionTableName();
            else
                editionName = getDOMText(edition);

            // The panel is reparsed only when none exists or the name changed, and the fresh one
            // is shown in the current editing state.
            if(splitEditPanel == null || !editionName.equals(this.editionName))
            {
                this.editionName = editionName;
                splitEditPanel = this.parse("/"+editionName);
                editPanel      = this.find(splitEditPanel, "editTable");
                this.showEditPanel(this.isEditing());
            }
        }
        catch(Exception e)
        {
            message(e.getMessage());
            e.printStackTrace();
        }
    }

    //*********************************************************************
    // GUI Related methods
    //*********************************************************************

    /**
        Put the cursor into the first enabled cell editor
    */
    private void focusFirstColumn()
    {
        // Does nothing while the editor is hidden; disabled column editors are skipped.
        if(!isEditing())return;
        int c = getColumnCount();
        for(int i=0; i<c; i++)
        {
            Object cell = this.findColumn(i);
            if(this.getBoolean(cell, "enabled"))
            {
                requestFocus(cell);
                break;
            }
        }
    }

    /**
        Returns the text value held in the editor for the ith col
    */
    protected String getColumnText(int c)
    {
        // A column with no editor reads as `""`.
        Object cell = findColumn(c);
        if(cell != null)
            return getString(cell, "text");
    	return "";
    }

    /**
        Find the column specified by number
    */
    protected Object findColumn(int c)
    {
        // Column editors are named `column0`, `column1`, … inside `editPanel`.
        return this.find(editPanel, "column" + c);
    }
    
    public void setEditValue(Object n, int c, String v)
    {
    }
    
    //*********************************************************************
    // xml I/O
    //*********************************************************************
    private void writeXml(int treeLevel, int state, Object[] node, String tag, StringBuffer text) throws Exception
    {
        // `tab` indents opening tags at `treeLevel`; `tab2`, one tab shorter, indents closing tags
        // of the enclosing element.
        StringBuffer tab = new StringBuffer();
        StringBuffer tab2 = new StringBuffer();
        for(int k=0; k<treeLevel; k++)
            tab.append("\t");  
        for(int k=0; k<treeLevel-1; k++)
            tab2.append("\t");
        
        // Reaching the end of a chain closes the element named by `tag`, if any.
        if(node == null)
        {
            if(tag != null)
            {
                text.append("</");
                text.append(tag);
                text.append(">\n");
            }
            return;
        }

        // Each node is a three-slot array handled by its key. `:class` opens an element named in
        // slot 1 and continues with slot 2 in state 2 (tag name written, not yet closed).
        if(node[0] == ":class")
        {
            if(node[2] != null)
            {
                text.append(tab);
                text.append("<");
                text.append(node[1]);
                // Example: `<rate` is written here; a following `:text` entry holding `1000`, then
                // a `:next` entry with empty slot 2 in state 3, yields `<rate>1000</rate>`.
                writeXml(treeLevel+1, 2, (Object[])node[2], (String)node[1], text);
            }
            else
                text.append(tab).append("<").append(node[1]).append("/>\n");
        }
        else
        if(node[0] == ":text")
        {
            // Text closes the open start tag and is written as stored, already escaped by
            // `setModelCellValue`.
            text.append(">");
            text.append(node[1]);
            writeXml(treeLevel, 3, (Object[])node[2], tag, text);
        }
        else
        if(node[0] == ":next")
        {
            if(node[2] != null)
            {
                // States 1 and 2 mean the start tag is still open, so `>` is needed before
                // children and `/>` when there are none.
                if(state == 1 || state == 2)
                    text.append(">\n");
                writeXml(treeLevel, 4, (Object[])node[2], tag, text);                          
            }
            else
            if(state == 1 || state == 2)
            {
                text.append("/>\n");
            }
            else
            {
                text.append(tab2);
                text.append("</");
                text.append(tag);
                text.append(">\n");
            }
            // Slot 1 of `:next` is continued one level up with no tag, which writes the following
            // sibling, such as the next table during a save.
            writeXml(treeLevel-1, 5, (Object[])node[1], null, text); 
        }
        else
        if(node[1] instanceof String)
        {
            // A string value is written as an attribute with a trailing space, and the chain
            // continues in state 1.
            text.append(" ");
            text.append(node[0]);
            text.append("=");
            text.append("\"");
            text.append(node[1]);
            text.append("\" ");

            writeXml(treeLevel, 1, (Object[])node[2], tag, text);     
        }
        else
        if(node[1] instanceof Object[])
        {
            // A nested array in slot 1 is a child list, written before slot 2's chain or, if slot
            // 2 is empty, followed directly by the closing tag.
            if(state == 1 || state == 2)
                text.append(">\n");
            if(node[2] == null)
            {
                writeXml(treeLevel, 4, (Object[])node[1], null, text);
                text.append(tab2);
                text.append("</");
                text.append(tag);
                text.append(">\n");
            }
            else
            {
                writeXml(treeLevel, 4, (Object[])node[1], null, text);
                writeXml(treeLevel, 4, (Object[])node[2], tag, text);                               
            }
        }
        else
        {
            throw new Exception("Unknow node" + node[1]); 
        }
    }
    
    public void execUpdate()
    {
        message("");
        if(table == null)return;
        // Subclasses whose `isEditable` is false ignore updates.
        if(!this.isEditable())return;
        int r = this.getSelectedIndex(rowList);
        String name = this.getColumnText(0);
        
        // Column 0 must be unique among the other rows; an empty name always passes.
        if(isNameTaken(name, r))
        {
            message("Variable " + name + " already existing in the database");
            requestFocus(this.findColumn(0));
            return;
        }
        storeEditValues(r);
        setLead(rowList, getSelectedItem(rowList));
        requestFocus(rowList);
    }

    private boolean isNameTaken(String name, int r)
    {
        // An empty name is never treated as taken. The row `r` is excluded, so -1 compares against
        // every row.
        if(name.length() == 0)return false;
        for(int i=0; i<getRowCount(); i++)
            if(i != r && name.equals(getModelCellValue(i, 0)))return true;
        return false;
    }
    
    private boolean isEditing()
    {
        return editPanelShown;
    }
    
    @Override
    public boolean setFocus(Object c)
    {
        // Focus moving to a direct child of `editPanel` records the panel itself as `lastFocus`.
        Object parent = this.getParent(c);
        if(parent == editPanel)
            lastFocus = editPanel;
        return super.setFocus(c);
    }
    
    public void showEditPanel()
    {
        if(table == null)return;    
        // Toggles the editor and puts focus on its first enabled column or back on the row list.
        editPanelShown =! editPanelShown;
        this.showEditPanel(editPanelShown);
        if(editPanelShown)
            this.focusFirstColumn();
        else    
            requestFocus(rowList);
    }
    
    public void showEditPanel(boolean state)
    {
        editPanelShown = state;
        // Hiding moves `rowList` back into slot 1 of `mainSplitPanel`. Showing moves it into the
        // top of `splitEditPanel`, which then takes slot 1, so `splitEditPanel` must already be
        // parsed.
        if(!state)
        {
            remove(rowList);
            remove(splitEditPanel);
            add(mainSplitPanel, rowList, 1);
        }
	else
	{
            remove(rowList);
            add(splitEditPanel, rowList, 0);
            add(mainSplitPanel, splitEditPanel, 1);
            doLayout(mainSplitPanel);
            layoutSplit();
            // The editor is refilled after layout so it reflects the currently selected row.
            loadEditValues(getSelectedIndex(rowList));
        }
        repaint(mainSplitPanel);
    }

    /**
        Lays out the split between the rows and the edit panel, which keeps
        the height of its fields and buttons
    */
    private void layoutSplit()
    {
        // The first layout pass gives the buttons' parent real bounds, and the second applies the
        // new divider.
        doLayout(splitEditPanel);
        Rectangle buttons = getRectangle(getParent(find(editPanel, "okButton")), "bounds");
        int height = getRectangle(splitEditPanel, "bounds").height;
        // Example: a 400-pixel panel with the buttons at y 120, height 30 gives a divider of 400 -
        // 120 - 30 - 10 = 240, floored at 0.
        setInteger(splitEditPanel, "divider", Math.max(0, height - buttons.y - buttons.height - 10));
        doLayout(splitEditPanel);
    }

    public void execTcpAddress(Object field)
    {
        message("");
        // The field is read as `host:archive`, defaulting to `localhost` and `rdt.zip`, in the
        // same way as save-as.
        StringTokenizer st = new StringTokenizer(this.getString(field, "text"), ":");
        if(st.hasMoreTokens())
            this.tcpAddress = st.nextToken().trim();
        else
            this.tcpAddress = "localhost";
        if(st.hasMoreTokens())
            this.zipName = st.nextToken().trim();
        else
            zipName = "rdt.zip";

        // A running animation is stopped before definitions are reloaded or a password is asked
        // for.
        if(isAnimate())
            stopAnimation();
        Object control = this.find("changePassword");
        // Localhost disables password changes and reloads at once; a remote host waits for
        // `execLoadSecureAppli` to accept the password.
        if(tcpAddress.equals("localhost"))
        {
            if(control != null)
                this.setBoolean(control, "enabled", false);
            ////load xml database into gui objects
            database = loadDefinitions();
            if(database == null)return;
            createTable("Empty", "default", "1000", 0);
            loadTree(0);
        }
        else
            showPasswordDialog();
    }

    public void execFocusLostTcpAddress(Object field)
    {
        updateTcpAddress(applet);
    }

    public void execRate(Object field)
    {
        // A valid rate updates both the `rate` field and the current table's `rate` tag.
        if(verifyRate(field))
        {
            String newR = this.getString(field, "text");
            this.rate = Integer.parseInt(newR);
            setNodeText(getDOMNode(table, "rate", 0), newR);
        }
    }

    public void execFocusLostRate(Object field)
    {
        // When focus leaves the rate field, it is reset to the table's stored rate, dropping any
        // value not applied through `execRate`.
        this.setString(field, "text", this.readRate(table));
    }

    public boolean verifyRate(Object field)
    {
        try                                 
        { 
            // Non-numeric or overflowing text and values of zero or less all reach the single
            // catch, which reports the error and restores the stored rate.
            int rate = Integer.parseInt(getString(field, "text")); 
	    if(rate <= 0)throw new Exception("");
            message("");
            return true;
        }
        catch(Exception ne)                 
        { 
            message("Invalid character, only numeric positive value accepted");
            this.setString(field, "text", readRate(table));
            return false;
        }        
    }
}
