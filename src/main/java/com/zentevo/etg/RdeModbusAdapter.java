/*
 * Connects the editor's row model to a Modbus poller. At start it groups the rows' addresses into
 * runs of consecutive addresses, creates one RequestHandler per run and registers it with the
 * poller. Poll results arrive through propertyChange and are stored in the values table, where
 * PollTask picks them up for display, and write sends one value through the handler for a row's
 * address. The lifecycle is init, start, stop, tracked by state, and write relies on the handlers
 * that start creates.
 */
package com.zentevo.etg;

import com.zentevo.rdelite.RdvModel;
import com.zentevo.rdelite.RdvView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;

import modbus.ModbusClient;
import modbus.ModbusConnection;
import modbus.PollResult;
import modbus.Poller;
import modbus.RequestHandler;

public class RdeModbusAdapter implements com.zentevo.rdelite.Adapter,PropertyChangeListener{
	

	RdvModel model;
	RdvView view;
	Poller modbus;
	ModbusConnection connection;
	/**
	 * Holds string keys such as "0register5", one per address in a group, plus entries keyed by
	 * row nodes; write looks handlers up by the string keys.
	 */
	Hashtable handlers;
	RdeModbusAdapter self;
	int valueColumn = 0;
	/**
	 * Read by the PollTask loop; it must be true before that thread starts, or the loop exits at
	 * once.
	 */
	boolean running = false;
	/**
	 * Latest poll results as strings, filled by propertyChange and emptied by PollTask after each
	 * display cycle.
	 */
	Hashtable values;
	/**
	 * Parallel to FUNCTION_NAMES: a type at one index maps to the request name at the same index,
	 * and bindModelToModbus handles the types in this order.
	 */
	static final String[] TYPE_NAMES = 
			{"register","coil","discrete input","input register","int32","int32swap"};
	static final String[] FUNCTION_NAMES =	
			{"READ_REGISTERS","READ_COILS","READ_DISCRETE_INPUTS",
			 "READ_INPUT_REGISTERS","READ_INT32","READ_INT32_SWAP"};
	/**
	 * PollTask cycles left before an error message is cleared.
	 */
	int comErrorCountdown = 0;
	int requestCount = 0;
	/**
	 * 0 before init, 1 after init or stop, 2 while started.
	 */
	int state = 0;
	ModbusAddress parser;

	public RdeModbusAdapter() {
		self = this;
		parser = new ModbusAddress("");
	}
	
	
	public void setModel(RdvModel model){
		this.model=model;
	}
	
	public void setView(RdvView view){
		this.view=view;
	}
	
	public void init() {
		// Returns early only in state 1, so start after a stop reuses the existing connection and
		// tables.
		if (isReady()) return;
		connection = ModbusClient.newConnection();
		modbus = new Poller();
		handlers = new Hashtable();
		values = new Hashtable();
		state = 1;
	}

	public void start() {
		// Handlers are bound before the poller starts, and running is set before PollTask is
		// launched; requestCount, raised by createHandler, is reported once binding is done.
		init();
		connection.open(model.getTcpAddress());
		modbus.setPeriod(model.getRate());
		bindModelToModbus();
		running = true;		
		modbus.start();
		new Thread(new PollTask(this)).start();
		view.message("Started, number of requests = "+requestCount);
		state = 2;
	}
	
	public void stop() {
		if (!isStarted()) return;
		// Clearing running lets PollTask leave its loop after its current cycle.
		running = false;
		modbus.stop();
		clearHandlers();
		values.clear();
		handlers.clear();
		connection.close();
		view.message("Stopped");
		state = 1;
		requestCount = 0;
	}

	public boolean isStarted() {
		if (state == 2) return true;
		else return false;
	}
	
	public boolean isReady() {
		if (state == 1) return true;
		else return false;
	}

	public void dispose() {
		stop();
	}
	
	/**
	 * The row's address cell gives the target.
	 */
	public void write(Object modelNode, String newValue) {
		// The handler is found under the key createHandler used, so only addresses bound at start
		// can be written. Accepted values are 0 to 65535 for a register, 0 to 4294967295 for a
		// 32-bit value and 0 or 1 for a coil; anything else, and any failure, is rethrown
		// unchecked through sneakyThrow.
		try {		
			String adressName= model.getModelCellValue(modelNode, "address");
			String adressType= model.getModelCellValue(modelNode, "type");
			String adressFormat= model.getModelCellValue(modelNode, "format");
			parser.parse(adressName);
			String functionModBusName = parser.functionFor(adressType,adressFormat);
			String adressOffs = parser.offsetText();
			RequestHandler handler = 
				(RequestHandler) handlers.get(
					"0"+  functionModBusName + adressOffs);
			if (functionModBusName.equals("register")) {
				long values[] = new long[1];				
				try {
					values[0] = Integer.parseInt(newValue);
					if(values[0]>65535) throw (new Exception(""));
					if(values[0]<0) throw (new Exception(""));
				}
				catch (Exception e) {
					throw (new Exception(
						"Invalid value to write, only unsigned 16 bits value authorized (0 to 65535)"));
				}
				handler.getClient().writeRegisters(handler.getTransport(),
						Integer.parseInt(adressOffs),1,values);
			}
			else if (functionModBusName.equals("int32") || functionModBusName.equals("int32swap")){
				long values[] = new long[1];
				try {
					values[0] = Long.parseLong(newValue);
					if(values[0]>4294967295l) throw (new Exception(""));
					if(values[0]<0) throw (new Exception(""));
				}
				catch (Exception e) {
					throw (new Exception(
						"Invalid value to write, only unsigned 32 bits value authorized (0 to 4294967295)"));
				}
				// The last argument is true for every function but plain int32, selecting the
				// word-swapped form.
				handler.getClient().writeInt32(handler.getTransport(),
						Integer.parseInt(adressOffs),1,values,!functionModBusName.equals("int32"));
			}
			else if (functionModBusName.equals("coil")){
				long values[] = new long[1];
				try{
					values[0]=Long.parseLong(newValue);
					if (values[0]!=0 && values[0]!=1) throw(new Exception(""));
				}
				catch (Exception e) {
					throw (new Exception(
							"Invalid value to write, only 0 or 1 authorized"));
				}
				handler.getClient().writeCoils(handler.getTransport(),
						Integer.parseInt(adressOffs),1,values);
			
			}
			else {
				throw(new Exception("Can't write this kind of value"));
			}
			
		}
		catch (Throwable  e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * For each function, in TYPE_NAMES order, collects the matching rows' offsets, sorts them and
	 * builds one read request per run of consecutive addresses. Each pass also rewrites every
	 * row's status, marking rows with a type but no function as "Not supported". Sorted offsets 3,
	 * 4, 5, 9 give a request at 3 with count 3 and one at 9 with count 1; a repeated offset is
	 * skipped.
	 */
	public void bindModelToModbus() {
		int rowCount;
		RequestHandler currentHandler=null;
		Object aRow=null, valueIndex=null;
		Integer previousAdress = null, firstAdresse = null;
		String adressName="", adressType="",adressFormat="";
		int handlerAdress=0,handlerCount=0;
		rowCount = model.getRowCount();
		// An empty model creates no handlers, so start then registers no requests.
		if(rowCount==0) return;
		int requestType=0;	com.zentevo.rdelite.SortingVector adresses = new com.zentevo.rdelite.SortingVector();
		valueColumn = model.getNumberColumnValue();
		for (int type = 0; type < TYPE_NAMES.length; type++) {	
			for (int row = 0; row < rowCount; row++) {	
				aRow = model.getModelRowNode(row);
				if(0==requestType){
					adressName= model.getModelCellValue(aRow, "address");
					adressType= model.getModelCellValue(aRow, "type");
					adressFormat= model.getModelCellValue(aRow, "format");
					parser.parse(adressName);
					String functionModBusName = parser.functionFor(adressType,adressFormat);
					if(functionModBusName.length()==0 && adressType.length()!=0)
						self.view.setViewCellValue(row,RdeETG.STATUS_COLUMN,"Not supported");
					else self.view.setViewCellValue(row,RdeETG.STATUS_COLUMN,"");
					if(functionModBusName.equals(TYPE_NAMES[type])){
						String offs = parser.offsetText();
						if(offs!=null && !offs.equals(""))
							adresses.addElement(new Integer(offs));
					}
				}
			}
			adresses.sort();
			for (int i = 0; i < adresses.size(); i++) {
				valueIndex = adresses.elementAt(i);
				if(adjacency(previousAdress,(Integer) valueIndex)!=0){	
					if(adjacency(previousAdress,(Integer) valueIndex)>0){
						handlerCount++;
						if(firstAdresse==null) firstAdresse=(Integer) valueIndex;
						previousAdress = (Integer) valueIndex;
					}
					else{
						currentHandler = createHandler(modbus, TYPE_NAMES[type],requestType,
							handlerAdress,firstAdresse.intValue(),handlerCount);
						handlers.put(aRow, currentHandler);
						handlerCount=1;
						handlerAdress = i;
						previousAdress = (Integer) valueIndex;
						firstAdresse = (Integer) valueIndex;
					}
				}
			}	
			// Closes the last run for this function; the counters below are reset for the next
			// one.
			if(handlerCount>0){
				currentHandler = createHandler(modbus, TYPE_NAMES[type],requestType,
					handlerAdress,firstAdresse.intValue(),handlerCount);
				handlers.put(aRow, currentHandler);
			}
			adresses.removeAllElements();
			firstAdresse=null;previousAdress=null;
			handlerCount = 0; 
		}
	}	
	
	/**
	 * 1 starts or extends a run (no previous address, or exactly one above it), 0 marks a
	 * duplicate, -1 a gap; the callers pass addresses in ascending order.
	 */
	private int adjacency(Integer previous, Integer current) {
		if (previous==null)
			return 1;
		else if (current.intValue() == previous.intValue() + 1)
			return 1;
		else if (current.intValue() == previous.intValue())
			return 0;
		else
			return -1;
	}

	/**
	 * Stores the handler under every address it covers, so type "coil" from 10 with size 3 gives
	 * "0coil10", "0coil11" and "0coil12", and requests that range with the matching name, here
	 * READ_COILS.
	 */
	private RequestHandler createHandler(Poller modbus, String type, int requestType,
							int firstGroupModelRow, int firstAddress, int groupSize)
	{
		RequestHandler h = new RequestHandler(firstGroupModelRow, requestType);
		h.setTransport(this.connection.getTransport());
		h.addPropertyChangeListener(this);
		String handlerName;
		handlerName = Integer.toString(requestType) + type;
		for (int i = 0; i < groupSize; i++) {
			handlers.put(handlerName + Integer.toString(firstAddress + i),h);
		}	
		h.setRequest(functionName(type),firstAddress,groupSize);
		h.register(modbus);
		requestCount++;
		return h;
	}
	private synchronized void clearHandlers() {
		releaseHandlers();
	}
	private synchronized void releaseHandlers() {
		// Unregisters each handler and removes this adapter as its listener before emptying the
		// table.
		Enumeration e = handlers.elements();
		while (e.hasMoreElements()){
			RequestHandler aHandler = (RequestHandler) e.nextElement();
			aHandler.unregister();
			aHandler.removePropertyChangeListener(this);
		}
		handlers.clear();
	}

	
	/**
	 * VALUE stores each polled value under request type, function and address, so first 5 with
	 * count 2 fills keys ending in 5 and 6. COM_ERROR stores "?????" for the same range, which
	 * PollTask shows as NOK, and keeps its message for ten cycles. NO_TCP_CNX asks the connection
	 * to reconnect.
	 */
	public synchronized void propertyChange(PropertyChangeEvent evt) {
		String evtName = evt.getPropertyName();
		PollResult newv = (PollResult) evt.getNewValue();
		long data[] = newv.getValues();
		int offs = newv.getFirst();
		String handlerName = Integer.toString(newv.getRequestType()) + newv.getFunction();
		if(evtName == "VALUE"){
			int mod_offs = 0;
			for (int i = 0; i < newv.getCount(); i++) {
				mod_offs = offs+i;
				values.put(handlerName + Integer.toString(mod_offs),String.valueOf(data[i]));
			}
		}	
		else if(evtName == "COM_ERROR") {
			self.view.message("Com Error  type: "+newv.getFunction()+", address: "+offs);
			comErrorCountdown = 10;
			int mod_offs = 0;
			for (int i = 0; i < newv.getCount(); i++) {
				mod_offs = offs+i;
				values.put(handlerName + Integer.toString(mod_offs),"?????");
			}
		}	
		else if(evtName == "NO_TCP_CNX") {
			self.view.message("No TCP connection : trying to reconnect...");
			comErrorCountdown = 10;
			connection.reconnect();
		}
	}
	/**
	 * Maps a type name to its request name by position, so "int32swap" gives READ_INT32_SWAP;
	 * unknown names, "" included, throw through getIndex.
	 */
	final String functionName(String type){
		return FUNCTION_NAMES[getIndex(type)];
	}
	public int getIndex(String type) {
		try{
			for(int i=0;i<TYPE_NAMES.length;i++){
				if (TYPE_NAMES[i].equals(type))
					return i;
			}
			throw new Exception("type unknown: "+type);
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	public boolean isTypeReadonly(String type) {
		return false;
		}

	// Rethrows any throwable without declaring it in the caller's signature.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked, so the original throwable propagates unchanged; the
		// RuntimeException return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
