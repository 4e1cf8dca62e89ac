package app.events;

import com.google.android.gms.common.annotation.KeepForSdk;

import java.util.concurrent.Executor;

/** Registers listeners for events of a given type, optionally delivered on an executor. */
@KeepForSdk
public interface EventBus {
  @KeepForSdk
  <T> void subscribe(Class<T> clazz, EventListener<? super T> listener);

  /**
   * Same as the two-argument form, but the listener is called on the given executor.
   */
  @KeepForSdk
  <T> void subscribe(Class<T> clazz, Executor executor, EventListener<? super T> listener);
}
