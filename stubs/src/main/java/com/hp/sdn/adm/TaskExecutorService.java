/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.sdn.adm;

import java.util.concurrent.ScheduledFuture;

import javax.measure.Measure;
import javax.measure.quantity.Duration;

public interface TaskExecutorService {
    ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, Measure<Duration> initialDelay, Measure<Duration> delay);
}
