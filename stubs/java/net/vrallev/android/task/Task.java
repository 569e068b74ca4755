// Stand-in for net.vrallev.android.task.Task (library net.vrallev.android:android-task, not served; the
// Evernote SDK's login flow extends it). Only the members the Evernote SDK 2.0.0-RC3 references:
// execute() runs on a background thread of TaskExecutor, which hands the result to the @TaskResult
// method of the activity or fragment the task was started from.
package net.vrallev.android.task;

import android.app.Activity;
import android.support.v4.app.Fragment;

public abstract class Task<RESULT> {

    private volatile boolean cancelled;
    private int key;
    private Activity activity;
    private Fragment fragment;

    public Task() {
    }

    /** Runs on a background thread. */
    protected abstract RESULT execute();

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public int getKey() {
        return key;
    }

    /** The activity the task was started from, or the activity of its fragment. */
    public Activity getActivity() {
        return fragment != null ? fragment.getActivity() : activity;
    }

    /** The fragment the task was started from, null when it was started from an activity. */
    public Fragment getFragment() {
        return fragment;
    }

    void attach(int key, Activity activity, Fragment fragment) {
        this.key = key;
        this.activity = activity;
        this.fragment = fragment;
    }

    /** Where the result goes: the fragment, else the activity. */
    Object getTarget() {
        return fragment != null ? fragment : activity;
    }
}
