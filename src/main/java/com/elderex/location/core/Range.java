/*
 * Wraps a native record of a distance between an Anchor and a Tag. Every accessor forwards the
 * stored pointer to multilateration_native_WrapperJNI. Objects made by the public constructor own
 * their record, and delete releases it once; a second delete, or the one from finalize, finds the
 * pointer zeroed and does nothing.
 */
package com.elderex.location.core;

public class Range {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Range(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Range obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        multilateration_native_WrapperJNI.delete_Range(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setDistance(double value) {
    multilateration_native_WrapperJNI.Range_distance_set(swigCPtr, this, value);
  }

  public double getDistance() {
    return multilateration_native_WrapperJNI.Range_distance_get(swigCPtr, this);
  }

  public void setAnchor(Anchor value) {
    multilateration_native_WrapperJNI.Range_anchor_set(swigCPtr, this, Anchor.getCPtr(value), value);
  }

  public Anchor getAnchor() {
    long cPtr = multilateration_native_WrapperJNI.Range_anchor_get(swigCPtr, this);
    // The Anchor returned here does not own its pointer, so its delete frees nothing.
    return (cPtr == 0) ? null : new Anchor(cPtr, false);
  }

  public void setTag(Tag value) {
    multilateration_native_WrapperJNI.Range_tag_set(swigCPtr, this, Tag.getCPtr(value), value);
  }

  public Tag getTag() {
    long cPtr = multilateration_native_WrapperJNI.Range_tag_get(swigCPtr, this);
    // The Tag is wrapped the same way: it is a non-owning view.
    return (cPtr == 0) ? null : new Tag(cPtr, false);
  }

  public Range() {
    this(multilateration_native_WrapperJNI.new_Range(), true);
  }

}
