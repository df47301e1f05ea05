/*
 * Names the stages of loading, expanding and saving a playlist, with each stage's running,
 * finished and failed outcomes.
 */
package com.renlavel.pd;

/**
 * Where the playlist service stands with its playlist. It is stored by name in the service's
 * preferences.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
