package com.welviro.sdk.tasks;

import android.content.Context;
import android.os.AsyncTask;

/**
 * A basic implementation of {@link NovoTask}, upon which most {@link NovoTask} implementations can be based.
 * Supports setting and getting associated error.
 */
public abstract class NovoAsyncTask<R> extends AsyncTask<Context, Void, R>
        implements NovoTask {
  /**
   * Written in doInBackground and read in onPostExecute. AsyncTask makes the background writes
   * visible on the main thread.
   */
  private Exception error;
  private OnTaskCompleteListener listener;
  private Object extraData;

  protected final void setError(Exception error) {
    this.error = error;
  }

  /**
   * An AsyncTask runs only once, so a second call on the same instance throws
   * IllegalStateException.
   */
  @Override
  public void execute(Context context, OnTaskCompleteListener listener) {
    this.listener = listener;
    execute(context);
  }

  public Exception getError() {
    return error;
  }

  @Override
  protected final void onPostExecute(R result) {
    super.onPostExecute(result);
    // On the main thread, the subclass hook runs before the listener is told.
    onResult(result, error);
    if (listener != null) {
      listener.onTaskComplete(this, new NovoTaskResult(result, error, extraData));
    }
  }

  @Override
  public void setExtraData(Object extraData) {
    this.extraData = extraData;
  }

  @Override
  protected final R doInBackground(Context... params) {
    R res;
    try {
      res = performTask(params[0]);
    } catch (Exception e) {
      res = null;
      setError(e);
    }
    return res;
  }

  /**
   * Subclasses must implement this method to perform the actual work of the task. Its return value may be passed to
   * {@link #onResult} on successful completion.
   *
   * @param context The context in which the task was executed.
   * @return The task's return value.
   * @throws Exception Should any error occur.
   */
  protected abstract R performTask(Context context) throws Exception;

  /**
   * Subclasses that wish to handle results of this task's execution may override this method.
   * @param result The return value from {@link #performTask(android.content.Context)}.
   * @param error The error, if any that occured during the execution of the task.
   */
  protected void onResult(R result, Exception error) {}
}
