/*
 * Wraps a native record that ties an Anchor to a position held as a DoubleVector (cartPosition)
 * and to a mapId string. Each accessor forwards the stored pointer to
 * multilateration_native_WrapperJNI, so the values live only on the native side. An object made by
 * the public constructor owns its record. delete frees it at most once because it clears the
 * pointer, and it is reached again from finalize.
 */
package com.elderex.location.core;

public class AnchorTopology {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected AnchorTopology(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AnchorTopology obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        multilateration_native_WrapperJNI.delete_AnchorTopology(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setAnchor(Anchor value) {
    multilateration_native_WrapperJNI.AnchorTopology_anchor_set(swigCPtr, this, Anchor.getCPtr(value), value);
  }

  public Anchor getAnchor() {
    long cPtr = multilateration_native_WrapperJNI.AnchorTopology_anchor_get(swigCPtr, this);
    // The Anchor handed back does not own its pointer, so calling delete on it leaves the native
    // record alone.
    return (cPtr == 0) ? null : new Anchor(cPtr, false);
  }

  public void setCartPosition(DoubleVector value) {
    multilateration_native_WrapperJNI.AnchorTopology_cartPosition_set(swigCPtr, this, DoubleVector.getCPtr(value), value);
  }

  public DoubleVector getCartPosition() {
    long cPtr = multilateration_native_WrapperJNI.AnchorTopology_cartPosition_get(swigCPtr, this);
    // The DoubleVector is a non-owning view, and its add, set and remove calls act on the native
    // vector this pointer addresses.
    return (cPtr == 0) ? null : new DoubleVector(cPtr, false);
  }

  public void setMapId(String value) {
    multilateration_native_WrapperJNI.AnchorTopology_mapId_set(swigCPtr, this, value);
  }

  public String getMapId() {
    return multilateration_native_WrapperJNI.AnchorTopology_mapId_get(swigCPtr, this);
  }

  public AnchorTopology() {
    this(multilateration_native_WrapperJNI.new_AnchorTopology(), true);
  }

}
