/*
 * Holds the service only weakly, so the binder does not keep a destroyed service alive;
 * serviceRef.get() may therefore return null.
 */
package com.ixlerel.dev6716.app753441;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's services: a bound client reads the service itself from serviceRef.
 */
public class ServiceBinder<S> extends Binder {

  public final WeakReference<S> serviceRef;

  public ServiceBinder(S service) {
    serviceRef = new WeakReference<>(service);
  }
}
