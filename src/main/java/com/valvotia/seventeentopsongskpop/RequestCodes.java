/*
 * Hands out request codes from one counter shared across the process.
 */
package com.valvotia.seventeentopsongskpop;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so two PendingIntents of the same
 * action do not replace each other.
 */
public final class RequestCodes {

  private static final AtomicInteger last = new AtomicInteger();

  private RequestCodes() {
  }

  public static int next() {
    // Concurrent callers get distinct values, and the first call returns 1.
    return last.incrementAndGet();
  }
}
