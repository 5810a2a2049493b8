/* Stand-in of the SDN controller's task executor: a plain ScheduledExecutorService. */
package com.hp.sdn.standin;

import com.hp.sdn.adm.TaskExecutorService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.measure.Measure;
import javax.measure.quantity.Duration;
import javax.measure.unit.SI;

/**
 * Runs fixed-delay tasks on a two-thread scheduled pool, converting each Measure to milliseconds,
 * and remembers every future so awaitEnd polls until all are done.
 */
class StandInTasks implements TaskExecutorService {

    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2);
    private final List<ScheduledFuture<?>> scheduled = new CopyOnWriteArrayList<>();

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, Measure<Duration> initialDelay,
        Measure<Duration> delay) {
        ScheduledFuture<?> future = pool.scheduleWithFixedDelay(task, millis(initialDelay), millis(delay),
            TimeUnit.MILLISECONDS);
        scheduled.add(future);
        return future;
    }

    private static long millis(Measure<Duration> measure) {
        return measure.longValue(SI.MILLI(SI.SECOND));
    }

    /** Waits until every scheduled task has been cancelled. */
    void awaitEnd() throws InterruptedException {
        while (scheduled.stream().anyMatch(future -> !future.isDone())) {
            Thread.sleep(200);
        }
    }

    /** Lets the running tasks finish, then stops the pool. */
    void shutdown() throws InterruptedException {
        pool.shutdown();
        pool.awaitTermination(1, TimeUnit.MINUTES);
    }
}
