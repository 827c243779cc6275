/*
 * Wraps a native record holding a string id and a Device. Each field is read and written through
 * native accessor calls on the address in swigCPtr, and delete frees the record only when
 * swigCMemOwn is set.
 */
package com.elderex.location.core;

public class Tag {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected Tag(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(Tag obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        multilateration_native_WrapperJNI.delete_Tag(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setId(String value) {
    multilateration_native_WrapperJNI.Tag_id_set(swigCPtr, this, value);
  }

  public String getId() {
    return multilateration_native_WrapperJNI.Tag_id_get(swigCPtr, this);
  }

  public void setDevice(Device value) {
    multilateration_native_WrapperJNI.Tag_device_set(swigCPtr, this, Device.getCPtr(value), value);
  }

  public Device getDevice() {
    long cPtr = multilateration_native_WrapperJNI.Tag_device_get(swigCPtr, this);
    // A zero address yields null; otherwise the Device is created with ownership false, so the Tag
    // stays responsible for the field.
    return (cPtr == 0) ? null : new Device(cPtr, false);
  }

  public Tag() {
    this(multilateration_native_WrapperJNI.new_Tag(), true);
  }

}
