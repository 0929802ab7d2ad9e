/*
 * Forwards each observed content change to an OnSettingsChangeCallback on the Handler's thread;
 * the Context argument is accepted but not stored.
 */
package io.evtavio.audiomobapi;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public class SettingsObserver extends ContentObserver {
  private OnSettingsChangeCallback callback;
  SettingsObserver(Context ctx, OnSettingsChangeCallback callback, Handler h) {
    super(h);
    this.callback = callback;
  }

  @Override
  public void onChange(boolean selfChange) {
    callback.Callback();
  }

  @Override
  public boolean deliverSelfNotifications() {
    return false;
  }
}
