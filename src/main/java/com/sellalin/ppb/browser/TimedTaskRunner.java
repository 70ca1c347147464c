package com.sellalin.ppb.browser;

import java.util.Vector;

/**
 * Background thread that runs ready TimedTasks about once a second while busy. It starts itself on
 * construction and waits while idle.
 */
public final class TimedTaskRunner extends Thread {

    private boolean running = false;

    boolean busy = false;

    private boolean waiting = false;

    private Vector tasks = new Vector();

    private synchronized void clearTasks() {
        synchronized (tasks) {
            tasks.removeAllElements();
        }
    }

    public final synchronized void addTask(TimedTask updatingItem) {
        synchronized (tasks) {
            tasks.addElement(updatingItem);
        }
    }

    /**
     * Tasks that are done or finished are removed by index without stepping i back, so the task
     * after a removed one waits until the next pass. Clearing busy stops the loop.
     */
    private synchronized void runDueTasks() {
        String text = "DIM updateItems(" + tasks.size() + ")...";

        if (tasks.size() == 0 || !busy) {
            busy = false;
            return;
        }

        // Remove any items that are done and run any items that are ready.
        long time = System.currentTimeMillis();
        for (int i = 0; i < tasks.size() && busy; i++) {
            text = "DIM looping(" + i + ")...";
            boolean removed = false;
            TimedTask updatingItem = (TimedTask) tasks.elementAt(i);
            if (updatingItem.isDone()) {
                synchronized (tasks) {
                    if (i < tasks.size()) {
                        tasks.removeElementAt(i);
                    }
                }
            } else if (updatingItem.isReady()
                    && (time - updatingItem.getLastRunTime()) > updatingItem
                            .getDelay()) {
                removed = updatingItem.tryExecute(time);
                if (removed) {
                    synchronized (tasks) {
                        if (i < tasks.size()) {
                            tasks.removeElementAt(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike shutdown and resumeTasks, clear is not synchronized, so the runner may finish its current
     * pass first.
     */
    public final void clear() {
        busy = false;
        clearTasks();
    }

    public final synchronized void shutdown() {
        busy = false;
        running = false;
        clearTasks();

        if (waiting) {
            notify(); // If it is paused, wake it.
        }
    }

    public final synchronized void resumeTasks() {
        long time = System.currentTimeMillis();
        busy = true;
        if (waiting) {
            notify();
        }
    }

    public final void run() {
        synchronized (this) {
            // All work happens while holding this object's lock. wait() releases it, so addTask,
            // resume and shutdown can reach the thread only while it is waiting or pausing.
            while (running) {
                if (!busy) {
                    try {
                        waiting = true;
                        wait();
                        waiting = false;
                    } catch (InterruptedException ex) {
                        // Continue below...
                    }
                }
                try {
                    if (running && busy) {
                        runDueTasks();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An empty list drops the runner back to idle until resumeTasks is called.
                if (tasks.size() == 0) {
                    busy = false;
                    continue;
                }

                long nextBuffer = System.currentTimeMillis();
                Thread.yield();
                // The remaining time is computed, but a positive value always leads to a full 1000
                // ms pause, which releases the lock.
                nextBuffer = 1000 - (System.currentTimeMillis() - nextBuffer);
                if (nextBuffer > 0) {
                    try {
                        wait(1000);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }    

    TimedTaskRunner() {
        running = true;
        start();
    }
}
