/*
 * Configures the editor for this device family: it reads the applet parameters for target, FTP
 * root and language, loads the matching i18n bundle and fixes the paths used for saving and for
 * the password file. Address cells are checked with ModbusAddress, which also fills the type and
 * format combos with the choices for the address category. setEditValue decides per column which
 * edit widgets are enabled and what they show, depending on whether the editor is animating or
 * editing.
 */
package com.zentevo.etg;

import com.zentevo.rdelite.Rde;

import java.applet.Applet;
import java.util.Locale;
import java.util.ResourceBundle;

public class RdeETG extends Rde
{
	public static final int NAME_COLUMN = 0;
	public static final int ADDRESS_COLUMN=1;
	public static final int TYPE_COLUMN=2;
	public static final int VALUE_COLUMN=3;
	public static final int FORMAT_COLUMN=4;
	public static final int READONLY_COLUMN=5;
	public static final int STATUS_COLUMN=7;
	/**
	 * Set when the Target parameter is NOE and passed to ModbusAddress as its zero-based flag, so
	 * %M-style numbers are reduced by one.
	 */
	private boolean noe = false;
	private String ftpRoot;
	private String language;
	ResourceBundle bundle;

	public RdeETG(Applet a){
		super(a);
		String target=a.getParameter("Target");
		if (target!=null && target.compareTo("NOE")==0) noe=true;
		ftpRoot=a.getParameter("FTP_ROOT");
		if (ftpRoot==null) ftpRoot="";
		language=a.getParameter("Language");
		// A missing or unknown language falls back to English; "German" becomes "de".
		if(language==null || language.equalsIgnoreCase("") || language.equalsIgnoreCase("english"))	language="en";
		else
			if(language.equalsIgnoreCase("chinese"))		language="zh";
			else
				if(language.equalsIgnoreCase("french"))			language="fr";
				else
					if(language.equalsIgnoreCase("german"))			language="de";
					else
						if(language.equalsIgnoreCase("italian"))		language="it";
						else
							if(language.equalsIgnoreCase("spanish"))		language="es";
							else language="en";
		bundle=ResourceBundle.getBundle("i18n",new Locale(language, ""));
		setResourceBundle(bundle);
	}
	
	/**
	 * Used by main, which has no applet parameters: the language is English, noe false and
	 * ftpRoot "", as the applet constructor makes them when the parameters are missing.
	 */
	public RdeETG(){
		ftpRoot="";
		language=null;
		if(language==null || language.equalsIgnoreCase("") || language.equalsIgnoreCase("english"))	language="en";
		else
			if(language.equalsIgnoreCase("chinese"))		language="zh";
			else
				if(language.equalsIgnoreCase("french"))			language="fr";
				else
					if(language.equalsIgnoreCase("german"))			language="de";
					else
						if(language.equalsIgnoreCase("italian"))		language="it";
						else
							if(language.equalsIgnoreCase("spanish"))		language="es";
							else language="en";
		bundle=ResourceBundle.getBundle("i18n",new Locale(language, ""));
		setResourceBundle(bundle);
	}
	/**
	 * On failure the error text is shown, focus goes back to the address column and false is
	 * returned.
	 */
	protected boolean validateAddress() {
		try {
			checkAddress(getColumnText(ADDRESS_COLUMN));
		}
		catch(Exception e) {
			message(e.getMessage());
			requestFocus(findColumn(ADDRESS_COLUMN));
			return false;
		}
		return true;
	}

	public void validAddress(Object node) {
		try {
			// Clearing first means a valid address leaves no earlier error text on screen.
			message("");
			checkAddress(getString(node,"text"));
		}
		catch(Exception e) {
			message(e.getMessage());
			requestFocus(node);
		}
	}


	void checkAddress(String a) throws Exception{	
		ModbusAddress ma = new ModbusAddress(a,noe);
		int type = ma.getType();
		// Runs before the type check, so an invalid address also empties both combos, since
		// category 0 has no choices; skipped while animating.
		if (!isAnimate()) updateOptions(ma);
		if (type == 0) throw(new Exception("Invalid address"));
	}

	public void execNewTypeSelected(Object node) {
	}
	void updateOptions(ModbusAddress adr) {
		String[] numTypes = adr.typeChoices();
		setChoices(findColumn(TYPE_COLUMN),numTypes);
		String[] numFD = adr.formatChoices();
		setChoices(findColumn(FORMAT_COLUMN),numFD);
	}
	private void setChoices(Object comboColumn, String[] choiceArray) {
		removeAll(comboColumn);
		for (int i = 0; i < choiceArray.length; i++) {
			Object choice = create("choice");
			setString(choice, "text", choiceArray[i]);
			add(comboColumn, choice, -1);
		}
		Object selected = getSelectedItem(comboColumn);
		// The displayed text follows the selected item, or becomes "" when none is selected.
		setString(comboColumn, "text", selected==null?"":getString(selected, "text"));
	}
	
	protected String getColumnText(int columnNumber) {
		Object columnNode= findColumn(columnNumber);
		if (columnNode==null) return "";
		if (columnNumber == READONLY_COLUMN)
			return getBoolean(columnNode, "selected")?"true":"false";
		else if (columnNumber == ADDRESS_COLUMN)
			return getString(columnNode, "text").toUpperCase();
		else
			return getString(columnNode, "text");
	}

	/**
	 * While animating, only the value column is editable, and only when the row's readOnly cell is
	 * "false" and the adapter does not report its type as read-only; OK and Reset follow that
	 * choice. While editing, a row with a name is locked, as is one whose address does not suit
	 * its type and format; otherwise the name, value and readOnly columns stay disabled and the
	 * address category is kept for the type combo.
	 */
	public void setEditValue(Object modelNode, int columnNumber, String value) {
		String type=getModelCellValue(modelNode,"type");
		String readOnly=getModelCellValue(modelNode,"readOnly");
		String name=getModelCellValue(modelNode,"name");
		String address=getModelCellValue(modelNode,"address");
		String format=getModelCellValue(modelNode,"format");
		boolean edit=true, fit = true;
		int category=0;
		Object columnNode= findColumn(columnNumber);
		if (columnNode != null) {
			ModbusAddress ma = new ModbusAddress(address, noe);
			String columnType = getColumnType(columnNumber);
			if(isAnimate()){
				if(!columnType.equals("value")){
					edit=false;
				}
				else if( adapter.isTypeReadonly(type)||!readOnly.equals("false")){
					edit=false;
					setBoolean(find(splitEditPanel,"okButton"),"enabled",false);
					setBoolean(find(splitEditPanel,"resetButton"),"enabled",false);
				}
				else {
					setBoolean(find(splitEditPanel,"okButton"),"enabled",true);
					setBoolean(find(splitEditPanel,"resetButton"),"enabled",true);
				}
			}
			else{
				if(editPanel!=null){
					setBoolean(find(splitEditPanel,"okButton"),"enabled",true);
					setBoolean(find(splitEditPanel,"resetButton"),"enabled",true);
				}
				if (name.compareTo("") != 0) edit=false;
				else if (address.length() != 0	&& ma.isCompatible(type,format)==false){
					edit=false;
				}
				else{
					category=ma.getType();
					if (columnType.equals("readOnly")) edit=false;
					else if (columnType.equals("value")) edit=false;
					else if (columnType.equals("name")) edit=false;
				}
			}
			setBoolean(columnNode,"enabled",edit);
			// Animating accepts any fitting type, while editing also applies the isCompatible
			// limits; a mismatch on a non-empty type disables OK and Reset.
			if(isAnimate())fit=ma.fitsType(type,format);
			else fit=ma.isCompatible(type,format);
			if(!fit && type.length()!=0){
				setBoolean(find(splitEditPanel,"okButton"),"enabled",false);
				setBoolean(find(splitEditPanel,"resetButton"),"enabled",false);
			}
			if (columnType.equals("readOnly")){
				if( adapter.isTypeReadonly(type)) setBoolean(columnNode,"selected",true);
				else setBoolean(columnNode,"selected",false);
			}
			else if (columnType.equals("type")) {
					// Only a fitting category-4 address gets both INT and DINT, with DINT at index
					// 1; category stays 0 when animating or when the row is locked, so only the
					// current type is offered.
					if (category==4 && fit){
						setChoices(columnNode, new String[] {"INT","DINT"});
						if(type.compareTo("DINT")==0) setInteger(columnNode,"selected",1);
						else setInteger(columnNode,"selected",0);
					}else{
						setChoices(columnNode, new String[] {type});
						setInteger(columnNode,"selected",0);
					}
			}
			else if (columnType.equals("format")){
				setChoices(columnNode, new String[] {format});
				setInteger(columnNode,"selected",0);
			}	
			else if (columnType.equals("value")) setString(columnNode,"text","");
			else setString(columnNode,"text",value);
		}
	}

	protected String getSavePath(String host) {
		// Localhost uses the working directory; a remote host saves under /wwwroot/ and reads from
		// /rdt/.
		if (host.equals("localhost")) return "./";
		else return "/wwwroot/";
	}

	protected String getDirectory(String host) {
		if (host.equals("localhost")) return "./";
		else return "/rdt/";
	}

	protected String getSavePrefix(String host) {
		return getDirectory(host);
	}

	protected boolean isEditable() {
		return true;
	}

	/** Resources are read from the root of the jar. */
	protected String resolvePath(String path) {
		return path;
	}

	protected String getPasswordPath(String host) {
		return "/rdt/password.rde";
	}

	protected String getBasePath() {
		// The FTP_ROOT parameter, or "" when it is missing or the no-argument constructor was
		// used.
		return ftpRoot;
	}

	public static void main(String[] args) {
		// Standalone launch without applet parameters, in an 800 by 500 frame.
		RdeETG rde = new RdeETG();
		rde.init();
		new thinlet.IconFrameLauncher("RDE ETG 1.0" , 
								rde,800,500,"/icons/RdeETG16.jpg");
	}
}
