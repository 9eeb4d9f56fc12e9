package app.arrays;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.log.AppLog;

/**
 * Scheduler runs itself periodically on a worker thread, with the interval given at start.
 * The scheduling is implemented inside a Thread. This way, the starting / stopping times can be controlled
 * by the user. Whether the thread is a daemon is chosen at construction.
 */
public abstract class Scheduler implements Runnable {

    /**
     * Counter for the default thread names.
     */
    private final static AtomicInteger threadCounter = new AtomicInteger(0);

    /**
     * Default names use a shared counter, so each unnamed scheduler gets a distinct Scheduler-N
     * name.
     */
    protected Scheduler(){ this("Scheduler-"+threadCounter.getAndIncrement(), false);}

    protected Scheduler( final String threadName){
        this( threadName, false);
    }

    protected Scheduler(boolean isDaemon){
        this("Scheduler-"+threadCounter.getAndIncrement(), isDaemon);
    }

    protected Scheduler(final String threadName, boolean isDaemon) {
        this.threadName = threadName;
        this.isDaemon = isDaemon;
    }

    /**
     * Sleeps for <code>duration</code> in <code>unit</code>.
     */
    public static void sleep( TimeUnit unit, long duration) { sleepQuietly(unit.toMillis(duration)); }


    /** Invokes <code>Thread.sleep( duration);</code>, but quietly, without exception. */
    public static void sleepQuietly( long mSec) {
        // An interrupt is logged and swallowed. The sleep ends early and the interrupt flag stays
        // cleared.
        try { Thread.sleep( mSec); }
        catch ( InterruptedException ex) { AppLog.debug( "Scheduler#sleepQuietly: " + ex);}
    }
    /**
     * Thread name
     */
    private final String threadName;

    /**
     * Daemon?
     */
    private final boolean isDaemon;

    protected final String getName() {return this.threadName;}


    /**
     * Scheduling implementation with thread
     */
    private WorkerThread worker;

    /**
     * Whether if the scheduler is currently running.
     */
    public boolean isRunning() { WorkerThread worker = this.worker; return worker != null && worker.running; }

    /**
     * Clears the worker thread instance variable.
     * Do not use directly!
     */
    protected void clearWorker() { worker = null; }

    /**
     * Restarts the countdown of the current interval.
     */
    public void cancel() { WorkerThread worker = this.worker; if ( worker != null) worker.restartRequested = true; }
    /**
     * Starts the scheduling with the given interval, unless it is already started.
     */
    public void start (TimeUnit unit, int delay) {
        // Starts only when no worker exists. The worker clears itself after stopping, so start
        // works again later. The task is this scheduler, run on the worker thread.
        if ( worker == null) { worker = new WorkerThread( threadName, unit.toMillis(delay), this, isDaemon); worker.start(); }
    }

    /**
     * Stops the scheduling.
     */
    public void stop() { WorkerThread worker = this.worker; if ( worker != null) worker.running = false; }

    @Override public String toString() {return "Scheduler {" + "threadName='" + threadName + '\'' +
            ", isDaemon=" + isDaemon +
            ", " + worker +'}';}

    /* Worker/Scheduling thread */
    private final static class WorkerThread extends Thread {

        /**
         *  Every thread belongs to this group.
         */
        private final static ThreadGroup threadGroup = new ThreadGroup( "SchedulerGroup");

        /**
         * <code>Runnable</code> to be run.
         */
        private final Runnable task;
        /**
         * running ends the loop, and restartRequested restarts the countdown. stop and cancel set
         * both from other threads.
         */
        private final long intervalMillis;
        private volatile boolean running, restartRequested;

        private WorkerThread ( String threadName, long intervalMillis, Runnable task, boolean isDaemon) {

            // Each thread's daemon flag comes from isDaemon.
            super( threadGroup, threadName);
            setDaemon(isDaemon);
            this.intervalMillis = intervalMillis;
            this.task = task;
        }

        private synchronized void waitInterval() {
            // No notify is issued on this monitor, so each wait lasts about a second and the flags
            // are polled at that rate.
            try { wait( 1000L); // ~1 sec, then the flags are checked again
            } catch ( InterruptedException ex) { AppLog.debug( "Scheduler#waitQuietly: " + ex);}
        }

        public String describeThread() {
            return "Thread[" + getName() + "," + getPriority() + "," + getThreadGroup() + "]";
        }

        /**
         * Timing resolves to about one second, so a 2500 ms interval runs the task after roughly
         * three waits. After stop the task is not run again, and the worker clears itself from the
         * scheduler.
         */
        @Override public void run() {
            while ( running) {
                long baseline = SystemClock.elapsedRealtime();
                do {
                    waitInterval();
                    // cancel restarts the full interval from this check.
                    if ( restartRequested) {
                        restartRequested = false;
                        baseline = SystemClock.elapsedRealtime(); }
                } while ( running && ( SystemClock.elapsedRealtime() - baseline < intervalMillis));

                if ( running) task.run();
            }
            if ( task instanceof Scheduler) ((Scheduler)task).clearWorker();
        }
        /**
         * running must be true before the thread starts, or run would exit at once.
         */
        @Override public synchronized void start() {
            running = true;
            super.start();
        }

        @Override public String toString() {
            return "WorkerThread {" +
                    "interval=" + intervalMillis +
                    ", threadInfo=" + describeThread() +
                    '}';
        }
    }
}
