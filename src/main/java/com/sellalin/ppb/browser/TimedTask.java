/*
 * TimedTaskRunner runs a task once it is ready and its delay has passed since its last run.
 */
package com.sellalin.ppb.browser;

public interface TimedTask {
    public boolean tryExecute(long currentTime);
    public void restart();
    
    public boolean isReady();
    public boolean isDone();
    
    public long getDelay();
    public long getLastRunTime();
}
