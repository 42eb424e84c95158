/*
 * Runs on its own thread while the adapter's running flag is set, copying newly polled values into
 * the view. Each cycle sleeps for the model rate, capped at one second, keeps the poller period in
 * step with that rate and shows timing stats. It then rebuilds each row's value key from its
 * address, type and format, and writes any value collected since the previous cycle together with
 * an OK or NOK status.
 */
package com.zentevo.etg;

class PollTask implements Runnable {
	final RdeModbusAdapter adapter;
	PollTask(RdeModbusAdapter a){adapter=a;}
	public void run() {
		while (adapter.running ) {
			try {
				if (adapter.model.getRate()>1000) Thread.sleep(1000); 
				else Thread.sleep(adapter.model.getRate());
				if (adapter.modbus.getPeriod()!=adapter.model.getRate()) adapter.modbus.setPeriod(adapter.model.getRate());
				adapter.self.view.displayStats(	
						Integer.toString(adapter.modbus.getLastTime())+"ms",
							Integer.toString(adapter.modbus.getAverageTime())+"ms",
							Integer.toString(adapter.modbus.getMaxTime())+"ms");
				// An error sets the countdown to 10, so its message stays on screen for ten cycles
				// before being cleared.
				if (adapter.comErrorCountdown>0) {
					adapter.comErrorCountdown--;
					if (adapter.comErrorCountdown == 0) {
						adapter.self.view.message("");
					}
				}
				// Hashtable's own methods lock the table, so puts from propertyChange wait until
				// this scan and the clear finish, and no value is discarded unread.
				synchronized (adapter.values) {
					for(int i=0;i<adapter.model.getRowCount();i++){
						String requestType="0";
						String aName = adapter.self.view.getViewCellValue(i,RdeETG.ADDRESS_COLUMN);
						String aType = adapter.self.view.getViewCellValue(i,RdeETG.TYPE_COLUMN);
						String aFormat = adapter.self.view.getViewCellValue(i,RdeETG.FORMAT_COLUMN);
						adapter.parser.parse(aName);
						String functionModBusName = adapter.parser.functionFor(aType,aFormat);
						String valueName;	
						try {
							valueName =
								requestType +
								adapter.functionName(functionModBusName);
						}
						catch (Exception e){continue;}
						String valueNameOffs = valueName+adapter.parser.offsetText();
						String value = (String) adapter.values.get(valueNameOffs);
						if (value != null){
							adapter.self.view.setViewCellValue(i,adapter.valueColumn,value);
							// "?????" is the placeholder propertyChange stores after a
							// communication error.
							if(value.compareTo("?????")!=0) adapter.self.view.setViewCellValue(i,RdeETG.STATUS_COLUMN,"OK");
							else adapter.self.view.setViewCellValue(i,RdeETG.STATUS_COLUMN,"NOK");
						}
					}
					adapter.values.clear();
				}
			}
			catch (InterruptedException e) {
			}
			catch (Exception e) {
				adapter.comErrorCountdown = 10;
				adapter.view.message(e.getMessage());
			}
		}
	}
}
