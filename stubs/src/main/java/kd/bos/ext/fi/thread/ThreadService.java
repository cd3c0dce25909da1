/*
 * Stand-in for the platform (not the real kd.bos API): runs tasks on background threads; awaitAll waits for those started so far.
 */
package kd.bos.ext.fi.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadService {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-thread-service");
        t.setDaemon(true);
        return t;
    });
    private static final List<Future<?>> TASKS = new CopyOnWriteArrayList<>();

    public static void execute(Runnable task, TaskType type) {
        TASKS.add(POOL.submit(task));
    }

    /** Waits for the background tasks; returns the failures' messages. */
    public static List<String> awaitAll() {
        List<String> failures = new CopyOnWriteArrayList<>();
        for (Future<?> task : TASKS) {
            try {
                task.get();
            } catch (Exception e) {
                failures.add(String.valueOf(e.getCause() == null ? e : e.getCause()));
            }
            TASKS.remove(task);
        }
        return failures;
    }
}
