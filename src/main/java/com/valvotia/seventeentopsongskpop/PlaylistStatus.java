/*
 * Load, expand and save each have a running value followed by their outcomes, and UNKNOWN belongs
 * to none of them.
 */
package com.valvotia.seventeentopsongskpop;

/**
 * The step a playlist manager is at or ended with. The managers keep its name in their preferences
 * and send it in the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
