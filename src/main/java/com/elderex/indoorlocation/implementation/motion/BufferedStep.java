/*
 * Adds two flags to a detected step: whether it has already been handed out by a step query
 * (taken) and whether listeners were already told about it (notified). Both start false.
 */
package com.elderex.indoorlocation.implementation.motion;

import com.elderex.indoorlocation.ElderexStep;

import java.util.Date;

public class BufferedStep extends ElderexStep {
	private boolean taken = false;
	private boolean notified = false;
	
	public BufferedStep(Date timeStamp, float heading, double length) {
		super(timeStamp, heading, length);
	}
	
	public boolean isTaken() {
		return taken;
	}
	
	public boolean isNotified() {
		return notified;
	}
	
	public void setTaken(boolean taken) {
		this.taken = taken;
	}
	
	public void setNotified(boolean notified) {
		this.notified = notified;
	}
}
