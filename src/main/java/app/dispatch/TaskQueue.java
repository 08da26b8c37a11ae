package app.dispatch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import scheduling.TaskContext;

/** Runs the blocks handed to it on its own daemon threads, each wrapped in a RunnableTask. */
public final class TaskQueue {

    public final ExecutorService executor;

    public TaskQueue(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(threads, block -> {
            Thread thread = new Thread(block, name + "-worker-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public void enqueue(Runnable block, TaskContext taskContext) {
        executor.execute(new RunnableTask(block, System.nanoTime(), taskContext));
    }
}
