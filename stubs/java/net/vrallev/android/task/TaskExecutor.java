// Stand-in for net.vrallev.android.task.TaskExecutor (library net.vrallev.android:android-task, not
// served). Only the members the Evernote SDK 2.0.0-RC3 references: execute() runs the task on a
// background thread and returns its key; getTask(key) finds a task until its result is delivered to
// the @TaskResult method of its activity or fragment on the main thread. A cancelled task, or one
// whose activity or fragment is gone, delivers nothing; a recreated activity is not re-attached.
package net.vrallev.android.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class TaskExecutor {

    private static final String TAG = "TaskExecutor";
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Task<?>> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger nextKey = new AtomicInteger(1);

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public int execute(Task<?> task, Activity activity) {
        return start(task, activity, null);
    }

    public int execute(Task<?> task, Fragment fragment) {
        return start(task, null, fragment);
    }

    /** Null when no task has the key, or its result was already delivered. */
    public Task<?> getTask(int key) {
        return tasks.get(key);
    }

    private int start(final Task<?> task, Activity activity, Fragment fragment) {
        final int key = nextKey.getAndIncrement();
        task.attach(key, activity, fragment);
        tasks.put(key, task);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    result = task.execute();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Task failed", e);
                }
                final Object finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tasks.remove(key);
                        if (!task.isCancelled()) {
                            deliver(task, finalResult);
                        }
                    }
                });
            }
        });
        return key;
    }

    private static void deliver(Task<?> task, Object result) {
        Object target = task.getTarget();
        // A target that is gone receives nothing.
        if (target == null
                || (target instanceof Fragment && !((Fragment) target).isAdded())
                || (target instanceof Activity && ((Activity) target).isDestroyed())) {
            return;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(TaskResult.class)) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                boolean resultFits = params.length >= 1 && (result == null || params[0].isInstance(result));
                boolean taskFits = params.length == 1 || (params.length == 2 && params[1].isInstance(task));
                if (!resultFits || !taskFits) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    if (params.length == 1) {
                        method.invoke(target, result);
                    } else {
                        method.invoke(target, result, task);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Could not deliver the task result", e);
                }
                return;
            }
        }
        Log.w(TAG, "No @TaskResult method for " + task.getClass().getName() + " in " + target.getClass().getName());
    }
}
