/*
 * Wraps a native map record: a string id, integer level, width and height, and an
 * AnchorTopologyVector of anchors. Each field is read and written through
 * multilateration_native_WrapperJNI with the stored pointer. The public constructor allocates and
 * owns the record, and delete frees it once.
 */
package com.elderex.location.core;

public class Map {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Map(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Map obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        multilateration_native_WrapperJNI.delete_Map(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setId(String value) {
    multilateration_native_WrapperJNI.Map_id_set(swigCPtr, this, value);
  }

  public String getId() {
    return multilateration_native_WrapperJNI.Map_id_get(swigCPtr, this);
  }

  public void setLevel(int value) {
    multilateration_native_WrapperJNI.Map_level_set(swigCPtr, this, value);
  }

  public int getLevel() {
    return multilateration_native_WrapperJNI.Map_level_get(swigCPtr, this);
  }

  public void setWidth(int value) {
    multilateration_native_WrapperJNI.Map_width_set(swigCPtr, this, value);
  }

  public int getWidth() {
    return multilateration_native_WrapperJNI.Map_width_get(swigCPtr, this);
  }

  public void setHeight(int value) {
    multilateration_native_WrapperJNI.Map_height_set(swigCPtr, this, value);
  }

  public int getHeight() {
    return multilateration_native_WrapperJNI.Map_height_get(swigCPtr, this);
  }

  public void setAnchors(AnchorTopologyVector value) {
    // Only the vector's pointer crosses over; a null vector sends 0.
    multilateration_native_WrapperJNI.Map_anchors_set(swigCPtr, this, AnchorTopologyVector.getCPtr(value), value);
  }

  public AnchorTopologyVector getAnchors() {
    long cPtr = multilateration_native_WrapperJNI.Map_anchors_get(swigCPtr, this);
    // The list returned is a non-owning view. Its add, set and remove calls go straight to the
    // native vector at cPtr, and deleting it frees nothing.
    return (cPtr == 0) ? null : new AnchorTopologyVector(cPtr, false);
  }

  public Map() {
    this(multilateration_native_WrapperJNI.new_Map(), true);
  }

}
