/*
 * Wraps a native record pairing a Tag with a DoubleVector named cartPosition. Each field goes
 * through native getter and setter calls on swigCPtr, with the same delete and ownership rules as
 * the other wrappers.
 */
package com.elderex.location.core;

public class TagPosition {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected TagPosition(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(TagPosition obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        multilateration_native_WrapperJNI.delete_TagPosition(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setTag(Tag value) {
    // A null Tag reaches the native setter as address 0 through getCPtr.
    multilateration_native_WrapperJNI.TagPosition_tag_set(swigCPtr, this, Tag.getCPtr(value), value);
  }

  public Tag getTag() {
    // Both getters map a zero address to null and otherwise return a wrapper with ownership false,
    // so the TagPosition keeps ownership of the field.
    long cPtr = multilateration_native_WrapperJNI.TagPosition_tag_get(swigCPtr, this);
    return (cPtr == 0) ? null : new Tag(cPtr, false);
  }

  public void setCartPosition(DoubleVector value) {
    multilateration_native_WrapperJNI.TagPosition_cartPosition_set(swigCPtr, this, DoubleVector.getCPtr(value), value);
  }

  public DoubleVector getCartPosition() {
    long cPtr = multilateration_native_WrapperJNI.TagPosition_cartPosition_get(swigCPtr, this);
    return (cPtr == 0) ? null : new DoubleVector(cPtr, false);
  }

  public TagPosition() {
    this(multilateration_native_WrapperJNI.new_TagPosition(), true);
  }

}
