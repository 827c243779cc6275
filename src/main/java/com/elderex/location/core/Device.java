/*
 * Wraps a native device record whose only field is a mac string, read and written through
 * multilateration_native_WrapperJNI using the stored pointer. The public constructor allocates and
 * owns the record. delete frees it at most once, and finalize calls delete as a fallback.
 */
package com.elderex.location.core;

public class Device {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Device(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Device obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        multilateration_native_WrapperJNI.delete_Device(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setMac(String value) {
    multilateration_native_WrapperJNI.Device_mac_set(swigCPtr, this, value);
  }

  public String getMac() {
    return multilateration_native_WrapperJNI.Device_mac_get(swigCPtr, this);
  }

  public Device() {
    this(multilateration_native_WrapperJNI.new_Device(), true);
  }

}
