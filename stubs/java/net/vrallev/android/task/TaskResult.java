// Stand-in for net.vrallev.android.task.TaskResult (library net.vrallev.android:android-task, not
// served). Marks the method of an activity or fragment that receives a task's result, as
// (result) or (result, task), on the main thread.
package net.vrallev.android.task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TaskResult {
}
