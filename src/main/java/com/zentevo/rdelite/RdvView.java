/*
 * Calls on the viewer's table cells, three status fields and message label, which Rdv implements
 * and hands to its adapter.
 */
package com.zentevo.rdelite;

public interface RdvView {

  String getViewCellValue(int row, int column);

  void setViewCellValue(int row, int column, String text);

  void displayStats(String left, String middle, String right);

  void message(String message);
}
