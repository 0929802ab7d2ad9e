/*
 * Single no-argument hook that SettingsObserver calls on each observed change.
 */
package io.evtavio.audiomobapi;

public interface OnSettingsChangeCallback {
  void Callback();
}
