/*
 * Java handle to a native anchor: it keeps the native address and a flag for whether it owns that
 * memory, and its accessors pass the address to the JNI functions. The public constructor creates
 * and owns a new native anchor. delete frees it at most once, and finalize calls delete when the
 * handle is collected.
 */
package com.elderex.location.core;

public class Anchor {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Anchor(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Anchor obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // The flag is cleared before the native delete, so a second call cannot free the memory
        // again.
        swigCMemOwn = false;
        multilateration_native_WrapperJNI.delete_Anchor(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setId(String value) {
    multilateration_native_WrapperJNI.Anchor_id_set(swigCPtr, this, value);
  }

  public String getId() {
    return multilateration_native_WrapperJNI.Anchor_id_get(swigCPtr, this);
  }

  public void setDevice(Device value) {
    multilateration_native_WrapperJNI.Anchor_device_set(swigCPtr, this, Device.getCPtr(value), value);
  }

  public Device getDevice() {
    long cPtr = multilateration_native_WrapperJNI.Anchor_device_get(swigCPtr, this);
    // The returned Device is built with cMemoryOwn false, so its own delete never frees memory
    // that belongs to the native anchor.
    return (cPtr == 0) ? null : new Device(cPtr, false);
  }

  public Anchor() {
    this(multilateration_native_WrapperJNI.new_Anchor(), true);
  }

}
