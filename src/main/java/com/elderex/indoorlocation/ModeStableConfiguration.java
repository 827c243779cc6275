package com.elderex.indoorlocation;

/**
 * Mode 0, the default: smooth positions that hold off improbable jumps.
 */
public class ModeStableConfiguration extends Configuration {
}
