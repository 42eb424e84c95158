/*
 * Device link that Rdv creates by class name, binds to model and view, then starts, stops and
 * disposes.
 */
package com.zentevo.rdelite;

public interface Adapter {
  boolean isTypeReadonly(String type);

  boolean isStarted();

  void start();

  void stop();

  void dispose();

  void setModel(RdvModel model);

  void setView(RdvView view);

  void write(Object updatedNode, String newValue);
}
