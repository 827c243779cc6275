/*
 * Exposes one static native computation that takes an AnchorTopologyVector, a RangeVector and a
 * previous estimate and returns a DoubleVector. Instances only hold a native object under the
 * usual ownership flag.
 */
package com.elderex.location.core;

public class multilateration {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected multilateration(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(multilateration obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        multilateration_native_WrapperJNI.delete_multilateration(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static DoubleVector compute(AnchorTopologyVector anchors, RangeVector ranges, DoubleVector prev_estimate) {
    // Null arguments travel as address 0 through getCPtr; the returned vector is wrapped as owned,
    // so the caller must delete it or rely on finalize.
    return new DoubleVector(multilateration_native_WrapperJNI.multilateration_compute(AnchorTopologyVector.getCPtr(anchors), anchors, RangeVector.getCPtr(ranges), ranges, DoubleVector.getCPtr(prev_estimate), prev_estimate), true);
  }

  public multilateration() {
    this(multilateration_native_WrapperJNI.new_multilateration(), true);
  }

}
