/*
 * Lets a dialog fragment keep its listener across configuration changes by storing only a tag
 * string instead of the object. setListener turns the listener into either a marker for the parent
 * activity or the listener fragment's tag. onSaveInstanceState and onActivityCreated carry that
 * string through recreation. getListener turns it back into a live object via getActivity or the
 * fragment manager. Subclasses call getListener after super.onActivityCreated, so the tag is
 * already restored by then.
 */
package com.welviro.sdk.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.welviro.sdk.util.StringUtils;

public class ListenerDialogFragment extends DialogFragment {

  /**
   * Marker stored in place of a fragment tag when the listener is the hosting activity.
   */
  private static final String PARENT_ACTIVITY = "^^parent-activity^^";

  private String listenerTag;

  protected void setListener(Object listener) {

    // A null listener returns early and leaves any earlier tag in place.
    if (listener == null) {
      return;
    }

    if (listener instanceof Activity) {
      listenerTag = PARENT_ACTIVITY;
    } else if (listener instanceof Fragment) {
      listenerTag = ((Fragment) listener).getTag();
      if (StringUtils.isNullOrEmpty(listenerTag)) {
        throw new IllegalArgumentException(
            "Fragments used as Dialog listeners must have "
                + "been added with a TAG so the listener can be restored after configuration changes");
      }
    } else {
      throw new IllegalArgumentException(
          "Dialog listeners must either be the parent Activity or a Fragment that was added "
              + "with a TAG so the listener can be restored after configuration changes");
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (savedInstanceState != null) {
      listenerTag = savedInstanceState.getString("listener-tag");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (listenerTag != null) {
      outState.putString("listener-tag", listenerTag);
    }
  }

  @SuppressWarnings("unchecked")
  protected <T> T getListener(Class<T> listenerType) {

    T listener = null;

    // Yields null when no listener was set, when no fragment with the tag is found, or when the
    // found object does not implement listenerType.
    if (StringUtils.isNullOrEmpty(listenerTag)) {
      listener = null;
    } else if (listenerTag.equals(PARENT_ACTIVITY)) {
      // Use the parent activity as the listener
      FragmentActivity activity = getActivity();
      if ((activity != null) && listenerType.isAssignableFrom(activity.getClass())) {
        listener = listenerType.cast(activity);
      }
    } else {
      Fragment f = getFragmentManager().findFragmentByTag(listenerTag);
      if ((f != null) && listenerType.isAssignableFrom(f.getClass())) {
        listener = listenerType.cast(f);
      }
    }

    return listener;
  }
}
