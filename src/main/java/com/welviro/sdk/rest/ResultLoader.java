package com.welviro.sdk.rest;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.e;

/**
 * Loader that delivers a result supplied up front.
 */
class ResultLoader<T> extends e<T> {
  private T result;

  public ResultLoader(T result, @NonNull Context context) {
    super(context);
    this.result = result;
  }

  /**
   * After the superclass step, f() runs, so any load still in progress is cancelled through
   * cancelLoad().
   */
  @Override protected void d() {
    super.d();
    f();
  }

  /**
   * Hands back the value given to the constructor as is; nothing is loaded here.
   */
  @Override protected void e() {
    deliverResult(result);
  }

  @Override protected void f() {
    // Attempt to cancel the current load task if possible.
    cancelLoad();
  }
}
