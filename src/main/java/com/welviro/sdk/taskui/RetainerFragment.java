/*
 * Keeps one object alive across activity recreation by holding it in a view-less support fragment
 * that retains its instance. findOrCreate looks the fragment up by tag or adds a new one, and
 * setRetained then stores the object. When the object also implements RetainerCallbacks, each
 * lifecycle override forwards that event to it. Events that arrive before setRetained, or while
 * the object is not a RetainerCallbacks, are dropped.
 */
package com.welviro.sdk.taskui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class RetainerFragment extends Fragment {
    /**
     * Set only by setRetained and non-null only while the retained object implements
     * RetainerCallbacks.
     */
    private RetainerCallbacks callbacks;
    private Object retained;

    public static RetainerFragment findOrCreate(String tag, FragmentManager manager) {
        RetainerFragment rv = (RetainerFragment)manager.findFragmentByTag(tag);

        if (rv == null) {
            rv = new RetainerFragment();
            // commit schedules the add rather than running it now, so onAttach and onCreate fire
            // later, after a caller that calls setRetained straight away has installed its
            // callbacks.
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(rv, tag);
            transaction.commit();
        }

        return rv;
    }

    /**
     * Unchecked cast: a mismatched T fails with ClassCastException where the caller assigns the
     * result, and the result is null before any setRetained.
     */
    @SuppressWarnings("unchecked")
    public <T> T getRetained() { return (T) retained; }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (this.callbacks != null) {
            this.callbacks.onRetainerAttached(this, context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment and its retained object through configuration
        // changes, so onCreate and onDestroy are not repeated on recreation while attach and
        // detach are.
        setRetainInstance(true);

        if (this.callbacks != null) {
            this.callbacks.onRetainerCreated(this);
        }
    }

    @Override
    public void onDestroy() {
        // Callbacks hear teardown events before super runs, while the fragment is still in its
        // current state, and hear start, resume, pause and stop after super.
        if (this.callbacks != null) {
            this.callbacks.onRetainerDestroyed(this);
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (this.callbacks != null) {
            this.callbacks.onRetainerDetached(this);
        }

        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.callbacks != null) {
            this.callbacks.onRetainerPaused(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.callbacks != null) {
            this.callbacks.onRetainerResumed(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (this.callbacks != null) {
            this.callbacks.onRetainerStarted(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.callbacks != null) {
            this.callbacks.onRetainerStopped(this);
        }
    }

    public void setRetained(Object retained) {
        this.retained = retained;

        // instanceof is false for null, so setRetained(null) clears both the object and the
        // callbacks.
        if (retained instanceof RetainerCallbacks) {
            callbacks = (RetainerCallbacks)retained;
        } else {
            callbacks = null;
        }
    }
    public interface RetainerCallbacks {
        void onRetainerAttached(RetainerFragment fragment, Context context);

        void onRetainerCreated(RetainerFragment fragment);

        void onRetainerDestroyed(RetainerFragment fragment);

        void onRetainerDetached(RetainerFragment fragment);

        void onRetainerPaused(RetainerFragment fragment);

        void onRetainerResumed(RetainerFragment fragment);

        void onRetainerStarted(RetainerFragment fragment);

        void onRetainerStopped(RetainerFragment fragment);
    }
}
