package com.zentevo.rdelite;

/**
 * An interface used to read the RDE model, adapted for RDT Lite.
 */
public interface RdvModel {

  String getTcpAddress();

  int getRate();

  Object getModelRowNode(int j);

  String getModelCellValue(Object rowNode, String columnType);

  int getColumnCount();

  int getNumberColumnValue();

  int getRowCount();

}
