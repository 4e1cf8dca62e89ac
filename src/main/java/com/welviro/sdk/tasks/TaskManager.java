/*
 * Runs NovoTask instances for a screen and holds their results until the screen can take them. The
 * manager lives inside a retained fragment, so it survives recreation of that screen. Public
 * actions are posted as Runnables to a main-looper Handler, so calls from any thread take effect
 * in posted order on the main thread. Each started task gets a TaskEntry as its completion
 * listener, and completion marks the entry finished. dispatchFinishedTasks hands finished results
 * to the callbacks only while callbacks are set and the manager is not paused. Otherwise the
 * results stay queued until initManagerCallbacks or resumeTasks runs.
 */
package com.welviro.sdk.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welviro.sdk.taskui.NoOpRetainerCallbacks;
import com.welviro.sdk.taskui.RetainerFragment;
import com.welviro.sdk.util.Completion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class manages {@link NovoTask} instances on behalf of a client, letting the client host an instance of
 * this in a retained fragment.
 */
public class TaskManager extends NoOpRetainerCallbacks {
  public interface TaskManagerCallbacks {
    void onTaskFinished(int requestCode, NovoTaskResult result);
  }

  public interface TaskManagerTagSource {
    String getTaskManagerTag();
  }

  /**
   * Only managers created from a fragment use this watcher. Once no fragment in the manager
   * reports this tag, it unregisters itself and removes the retainer fragment.
   */
  private class BackStackWatcher implements FragmentManager.OnBackStackChangedListener {
    @Override
    public void onBackStackChanged() {
      if (retainer == null) {
        return;
      }
      FragmentManager fm = retainer.getFragmentManager();
      List<Fragment> fragments = fm.getFragments();
      boolean hasMatch = false;
      for (Fragment fragment : fragments) {
        if (fragment instanceof TaskManagerTagSource) {
          TaskManagerTagSource source = (TaskManagerTagSource) fragment;
          String sourceTag = source.getTaskManagerTag();
          // This is reassigned for every tag source, but the loop breaks on the first match. It
          // therefore ends true only if some fragment returned an equal tag.
          hasMatch = tag.equals(sourceTag);
          if (hasMatch) {
            break;
          }
        }
      }
      if (!hasMatch) {
        // No fragment in the manager uses this tag any more.
        FragmentManager mainFragManager = retainer.getFragmentManager();
        // Make sure watcher is removed before continuing.
        if (backStackWatcher != null) {
          mainFragManager.removeOnBackStackChangedListener(backStackWatcher);
        }
        // Look up the retainer fragment registered under this tag.
        Fragment existingRetainer = mainFragManager.findFragmentByTag(tag);
        if (existingRetainer != null) {
          FragmentTransaction tx = mainFragManager.beginTransaction();
          tx.remove(existingRetainer);
          tx.commit();
        }
      }
    }
  }

  /**
   * Delivers a sendCallback result directly. Unlike task results, it ignores the paused flag, and
   * it is dropped if no callbacks are set.
   */
  private class CallbackRunnable implements Runnable {
    private int requestCode;
    private NovoTaskResult result;

    public CallbackRunnable(int requestCode, NovoTaskResult result) {
      this.requestCode = requestCode;
      this.result = result;
    }

    @Override
    public void run() {
      if (callbacks != null) {
        callbacks.onTaskFinished(requestCode, result);
      }
    }
  }

  private class FindTaskRunnable implements Runnable {
    private Completion<NovoTask, Throwable> completion;
    private int requestCode;

    public FindTaskRunnable(int requestCode, Completion<NovoTask, Throwable> completion) {
      this.requestCode = requestCode;
      this.completion = completion;
    }

    @Override
    public void run() {
      // Picks the first entry with this request code, whether it is still running or finished but
      // not yet dispatched. If there is none, it passes null, and the error argument is always
      // null.
      NovoTask task = null;
      Iterator<TaskEntry> iter = tasks.iterator();
      while (iter.hasNext()) {
        TaskEntry entry = iter.next();
        if (entry.requestCode == requestCode) {
          task = entry.task;
          break;
        }
      }
      completion.onComplete(task, null);
    }
  }

  private class PauseResumeRunnable implements Runnable {
    private boolean resume;

    public PauseResumeRunnable(boolean resume) {
      this.resume = resume;
    }

    @Override
    public void run() {
      // Resuming flushes results that finished while the manager was paused.
      paused = !resume;
      if (resume) {
        dispatchFinishedTasks();
      }
    }
  }

  private class SetCallbacksRunnable implements Runnable {
    private TaskManagerCallbacks callbacks;

    public SetCallbacksRunnable(TaskManagerCallbacks callbacks) {
      this.callbacks = callbacks;
    }

    @Override
    public void run() {
      // Setting non-null callbacks flushes results that finished while none were set. Clearing the
      // callbacks leaves finished entries queued.
      TaskManager.this.callbacks = callbacks;
      if (TaskManager.this.callbacks != null) {
        dispatchFinishedTasks();
      }
    }
  }

  private class StartTaskRunnable implements Runnable {
    private TaskEntry entry;

    public StartTaskRunnable(TaskEntry entry) {
      this.entry = entry;
    }

    @Override
    public void run() {
      // The entry is added before execute, so it is already in the list when its completion is
      // posted.
      tasks.add(entry);
      entry.task.execute(context, entry);
    }
  }

  private class TaskEntry implements NovoTask.OnTaskCompleteListener {
    public boolean finished;
    public int requestCode;
    public NovoTask task;
    NovoTaskResult result;

    public TaskEntry(NovoTask task, int requestCode) {
      this.task = task;
      this.requestCode = requestCode;
    }

    @Override
    public void onTaskComplete(NovoTask task, NovoTaskResult result) {
      // The finished flag is set in a posted runnable rather than here. This keeps it in order
      // with the other list changes on the main thread.
      this.result = result;
      postOnMainThread(new TaskFinishedRunnable(this));
    }
  }

  private class TaskFinishedRunnable implements Runnable {
    private final TaskEntry entry;

    public TaskFinishedRunnable(TaskEntry entry) {
      this.entry = entry;
    }

    @Override
    public void run() {
      entry.finished = true;
      dispatchFinishedTasks();
    }
  }

  private TaskManagerCallbacks callbacks;
  private BackStackWatcher backStackWatcher;
  private Context context;
  private Handler handler;
  private boolean paused;
  private RetainerFragment retainer;
  private final String tag;
  private final List<TaskEntry> tasks;

  /**
   * appContext is the context handed to every task this manager starts.
   */
  private TaskManager(final RetainerFragment retainer, String tag, Context appContext, boolean useBackstackWatcher) {
    this.retainer = retainer;
    this.tag = tag;
    context = appContext;
    tasks = new ArrayList<>();
    handler = new Handler(Looper.getMainLooper());
    paused = false;
    if (useBackstackWatcher) {
      backStackWatcher = new BackStackWatcher();
    }
  }

  /**
   * Reuses the manager the retainer already holds for this tag, so a recreated screen gets the
   * same task list. useBackstackWatcher has an effect only when a new manager is created.
   */
  private static TaskManager obtainManager(String tag, Context appContext, FragmentManager fm, boolean useBackstackWatcher) {
    RetainerFragment retainer = RetainerFragment.findOrCreate(tag, fm);
    TaskManager manager = (TaskManager) retainer.getRetained();
    if (manager == null) {
      manager = new TaskManager(retainer, tag, appContext, useBackstackWatcher);
      retainer.setRetained(manager);
    }
    return manager;
  }

  public static TaskManager findOrCreate(String tag, Fragment fragment) {
    return obtainManager(tag, fragment.getActivity().getApplicationContext(), fragment.getFragmentManager(), true);
  }

  public static TaskManager findOrCreate(String tag, FragmentActivity activity) {
    return obtainManager(tag, activity.getApplicationContext(), activity.getSupportFragmentManager(), false);
  }

  public void clearManagerCallbacks() {
    postOnMainThread(new SetCallbacksRunnable(null));
  }

  public void findPendingTask(int requestCode, Completion<NovoTask, Throwable> completion) {
    postOnMainThread(new FindTaskRunnable(requestCode, completion));
  }

  public void initManagerCallbacks(TaskManagerCallbacks callbacks) {
    postOnMainThread(new SetCallbacksRunnable(callbacks));
  }

  @Override
  public void onRetainerAttached(RetainerFragment retainer, Context context) {
    super.onRetainerAttached(retainer, context);
    this.retainer = retainer;
    // Registers with the fragment manager on every attach, paired with the removal on detach.
    if (backStackWatcher != null) {
      retainer.getFragmentManager().addOnBackStackChangedListener(backStackWatcher);
    }
  }

  @Override
  public void onRetainerDestroyed(RetainerFragment retainer) {
    super.onRetainerDestroyed(retainer);
    this.callbacks = null;
    // Drops every entry, running ones included. Their later completions then find nothing to
    // deliver.
    tasks.clear();
  }

  @Override
  public void onRetainerDetached(RetainerFragment retainer) {
    super.onRetainerDetached(retainer);
    if (backStackWatcher != null) {
      retainer.getFragmentManager().removeOnBackStackChangedListener(backStackWatcher);
    }
  }

  /**
   * Signal that this {@link TaskManager} should no longer dispatch callbacks.
   */
  public void pauseTasks() {
    postOnMainThread(new PauseResumeRunnable(false));
  }

  public void resumeTasks() {
    postOnMainThread(new PauseResumeRunnable(true));
  }

  public void sendCallback(int requestCode, Object result, Exception error) {
    postOnMainThread(new CallbackRunnable(requestCode, new NovoTaskResult(result, error, null)));
  }

  public void sendCallback(int requestCode, Object result, Exception error, Object extraData) {
    postOnMainThread(new CallbackRunnable(requestCode, new NovoTaskResult(result, error, extraData)));
  }

  public void startTask(NovoTask task, int requestCode) {
    // A null task is ignored and never produces a callback.
    if (task == null) {
      return;
    }
    postOnMainThread(new StartTaskRunnable(new TaskEntry(task, requestCode)));
  }

  private void dispatchFinishedTasks() {
    if (callbacks != null && !paused) {
      // Iterates a copy and removes delivered entries afterwards, so the list does not change
      // during the loop. Example: with entry 1 finished, 2 running and 3 finished, the callbacks
      // get 1 then 3, and only 2 stays.
      List<TaskEntry> visitList = new ArrayList<>(tasks);
      List<TaskEntry> doneList = new ArrayList<>();
      for (TaskEntry entry : visitList) {
        if (entry.finished) {
          callbacks.onTaskFinished(entry.requestCode, entry.result);
          doneList.add(entry);
        }
      }
      if (doneList.size() > 0) {
        tasks.removeAll(doneList);
      }
    }
  }

  private void postOnMainThread(Runnable runnable) {
    handler.post(runnable);
  }
}
