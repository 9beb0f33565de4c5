package com.valvotia.seventeentopsongskpop;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind: its clients reach the service through it. The
 * reference is weak, so a binder a client still holds does not keep a stopped service alive.
 */
public class ServiceBinder<T> extends Binder {

  public final WeakReference<T> service;

  public ServiceBinder(T service) {
    this.service = new WeakReference<>(service);
  }
}
