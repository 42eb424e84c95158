/*
 * Parses a Modbus address string into a numeric category and a register number, then answers which
 * data types, formats and function name go with that category. Callers run parse, directly or
 * through a constructor, and then read the result through the other methods, which all switch on
 * the stored category; category 0 marks an address that could not be parsed or is out of range.
 */
package com.zentevo.etg;

public class ModbusAddress {

	private int number;
	private int type;
	private String text;
	/**
	 * Static, so the flag passed to the two-argument constructor applies to every instance parsed
	 * afterwards, not only this one.
	 */
	private static boolean zeroBased=false;

	public ModbusAddress(String address, boolean zerobased) {
		this.zeroBased=zerobased;
		parse(address);
	}
	
	public ModbusAddress(String address) {
		parse(address);
	}

	
	/**
	 * Categories are %MW 1, %MD 2, bare %M 3, a leading 4 is 4 and a leading 0 is 5; "400001"
	 * gives category 4 with number 0, and "%MW10" gives category 1 with number 10, or 9 when
	 * zero-based.
	 */
	public void parse(String address) {
		text = address.toUpperCase();
		int t = 0;
		int n = -1;
		try {
			if (text.charAt(0)=='%'){
				if (text.charAt(1) != 'M') throw (new Exception(""));
				int offs=2;
				t=3;
				if(text.charAt(2)=='W'){
					t=1;
					offs++;
				}
				if(text.charAt(2)=='D'){
					t=2;
					offs++;
				}
				n=Integer.parseInt(text.substring(offs));
				if(zeroBased)n--;
			}
			else{
				n=Integer.parseInt(text.substring(1));
				n = n-1;
				if (text.charAt(0) != '0' && text.charAt(0) != '4')	throw (new Exception(""));
				if(text.charAt(0)=='0') t= 5;	else t=4;
			}
			if (n<0  || n>65535) throw (new Exception(""));
		}
		catch (Exception e) {t = 0;}
		number = n;
		type = t;
	}
	public int getType() {
		return type;
	}

	/**
	 * Stricter than fitsType: a bare %M address refuses EBOOL and a %MW address refuses DINT.
	 */
	public boolean isCompatible(String modelType, String modelFormat){
		boolean fit=fitsType(modelType,modelFormat);
		if(fit){
			if(type==3 && modelType.compareTo("EBOOL")==0)
				fit=false;
			if(type==1 && modelType.compareTo("DINT")==0)
				fit=false;
		}
		return fit;
	}
	public boolean fitsType(String modelType, String modelFormat){
		switch(type){
		case 1:	case 4:
			return (modelType.compareTo("INT")==0 || modelType.compareTo("DINT")==0)
			&& (modelFormat.length()==0||modelFormat.compareTo("DECIMAL")==0);
		case 2: 
			return modelType.compareTo("DINT")==0
			&& (modelFormat.length()==0||modelFormat.compareTo("DECIMAL")==0);
		case 3:
			return (modelType.compareTo("BOOL")==0  || modelType.compareTo("EBOOL")==0)
			&& (modelFormat.length()==0||modelFormat.compareTo("BOOLEAN")==0);
		case 5:
			return modelType.compareTo("BOOL")==0
			&& (modelFormat.length()==0||modelFormat.compareTo("BOOLEAN")==0);
		default:
			return false;
		}
	}
	
	/**
	 * A DINT on a 16-bit register category is handled as int32swap; "" means the type or format
	 * does not fit.
	 */
	public String functionFor(String modelType, String modelFormat) {
		if(!fitsType(modelType,modelFormat)) return "";
		switch (type) {
			case 1:case 4:
				if(modelType.compareTo("DINT")==0) return "int32swap"; 
				return "register";
			case 2: return "int32swap";
			case 3:case 5: return "coil";
			default: return "";
		}		
	}

	public String offsetText() {
		if (type != 0) return String.valueOf(number);
		return "";
	}
	
	public String[] typeChoices(){
		switch (type) {
			case 1:	return new String[] {"INT"};
			case 2: return new String[] {"DINT"};
			case 3:	return new String[] {"BOOL"};
			case 4: return new String[] {"INT","DINT"};
			case 5: return new String[] {"BOOL"};
			default: return new String[] {};
		}		
	}
	public String[] formatChoices(){
		switch (type) {
			case 1: case 2: case 4: return new String[] {"DECIMAL"};
			case 3:case 5: return new String[] {"BOOLEAN"};
			default: return new String[] {};
		}		
	}
	
	
}
