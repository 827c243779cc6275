/*
 * Exposes one static native routine that turns a VecVecDouble into another VecVecDouble. Instances
 * only hold a native object under the usual ownership flag.
 */
package com.elderex.location.core;

public class mds {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected mds(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(mds obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        multilateration_native_WrapperJNI.delete_mds(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static VecVecDouble compute(VecVecDouble vectors) {
    // The result is wrapped with ownership true, so the caller must delete it or leave it to
    // finalize.
    return new VecVecDouble(multilateration_native_WrapperJNI.mds_compute(VecVecDouble.getCPtr(vectors), vectors), true);
  }

  public mds() {
    this(multilateration_native_WrapperJNI.new_mds(), true);
  }

}
