/*
 * Wraps a service in a Binder so that a client in the same process can reach the service object.
 */
package com.valvotia.seventeentopsongskpop;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service returns from onBind: its client reads the service itself through it. The
 * reference is weak, so a binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> service;

  public ServiceBinder(final T service) {
    // get() on this reference returns null once the service has been collected, so a client has to
    // check for null.
    this.service = new WeakReference<T>(service);
  }
}
