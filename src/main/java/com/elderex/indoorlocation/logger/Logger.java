/*
 * Only log must be implemented; start and stop do nothing unless a subclass overrides them.
 */
package com.elderex.indoorlocation.logger;

/**
 * Receives each position the SDK computes. A subclass may open and close its output in start and
 * stop.
 */
public abstract class Logger {

    public abstract void log(PositionLog positionLog);

    public void start() {
    }

    public void stop() {
    }
}
