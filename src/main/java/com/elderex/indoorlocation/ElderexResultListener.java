/*
 * Callback pair for a namespace load; an error carries only a message string.
 */
package com.elderex.indoorlocation;

/**
 * The outcome of loading a namespace: success, or an error with its message.
 */
public interface ElderexResultListener {
    void success();

    void error(String errorMessage);
}
