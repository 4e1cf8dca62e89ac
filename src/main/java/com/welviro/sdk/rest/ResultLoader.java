package com.welviro.sdk.rest;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;

/**
 * Loader that delivers a result supplied up front.
 */
class ResultLoader<T> extends Loader<T> {
  private T result;

  public ResultLoader(T result, @NonNull Context context) {
    super(context);
    this.result = result;
  }

  /**
   * After the superclass step, onStopLoading() runs, so any load still in progress is cancelled through
   * cancelLoad().
   */
  @Override protected void onReset() {
    super.onReset();
    onStopLoading();
  }

  /**
   * Hands back the value given to the constructor as is; nothing is loaded here.
   */
  @Override protected void onStartLoading() {
    deliverResult(result);
  }

  @Override protected void onStopLoading() {
    // Attempt to cancel the current load task if possible.
    cancelLoad();
  }
}
