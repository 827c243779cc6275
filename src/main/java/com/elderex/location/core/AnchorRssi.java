/*
 * Wraps a native record pairing an Anchor with an RSSI value. No field is held in Java: each
 * getter and setter passes the stored pointer to multilateration_native_WrapperJNI. The public
 * constructor allocates the record and owns it. delete frees it once and zeroes the pointer, and
 * finalize calls delete as a fallback; after that the accessors pass 0.
 */
package com.elderex.location.core;

public class AnchorRssi {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected AnchorRssi(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AnchorRssi obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        multilateration_native_WrapperJNI.delete_AnchorRssi(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setAnchor(Anchor value) {
    multilateration_native_WrapperJNI.AnchorRssi_anchor_set(swigCPtr, this, Anchor.getCPtr(value), value);
  }

  public Anchor getAnchor() {
    long cPtr = multilateration_native_WrapperJNI.AnchorRssi_anchor_get(swigCPtr, this);
    // The returned Anchor wraps the pointer without owning it, so deleting that Anchor frees
    // nothing.
    return (cPtr == 0) ? null : new Anchor(cPtr, false);
  }

  public void setRssi(double value) {
    multilateration_native_WrapperJNI.AnchorRssi_rssi_set(swigCPtr, this, value);
  }

  public double getRssi() {
    return multilateration_native_WrapperJNI.AnchorRssi_rssi_get(swigCPtr, this);
  }

  public AnchorRssi() {
    this(multilateration_native_WrapperJNI.new_AnchorRssi(), true);
  }

}
