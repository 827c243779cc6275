/*
 * Presents a native vector of AnchorTopology records as a java.util.List. The AbstractList methods
 * route to private do* helpers that call multilateration_native_WrapperJNI, and size, emptiness
 * and element access all come from the native side. Every structural change through add, remove or
 * removeRange raises modCount, so AbstractList's iterators fail fast. Ownership differs by call:
 * get returns a non-owning view, while remove and set return an owning object for the element
 * taken out or replaced.
 */
package com.elderex.location.core;

public class AnchorTopologyVector extends java.util.AbstractList<AnchorTopology> implements java.util.RandomAccess {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected AnchorTopologyVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AnchorTopologyVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        multilateration_native_WrapperJNI.delete_AnchorTopologyVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public AnchorTopologyVector(AnchorTopology[] initialElements) {
    this();
    // The array's length is known, so room is reserved before the elements are added one at a
    // time; the Iterable constructor below cannot do this because it has no count.
    reserve(initialElements.length);

    for (AnchorTopology element : initialElements) {
      add(element);
    }
  }

  public AnchorTopologyVector(Iterable<AnchorTopology> initialElements) {
    this();
    for (AnchorTopology element : initialElements) {
      add(element);
    }
  }

  public AnchorTopology get(int index) {
    return doGet(index);
  }

  public AnchorTopology set(int index, AnchorTopology e) {
    return doSet(index, e);
  }

  public boolean add(AnchorTopology e) {
    // Raising modCount makes an iterator opened before this add throw
    // ConcurrentModificationException on its next step, since AbstractList's iterators compare
    // against it.
    modCount++;
    doAdd(e);
    return true;
  }

  public void add(int index, AnchorTopology e) {
    modCount++;
    doAdd(index, e);
  }

  public AnchorTopology remove(int index) {
    modCount++;
    return doRemove(index);
  }

  protected void removeRange(int fromIndex, int toIndex) {
    // AbstractList's subList(...).clear() reaches this method, and the whole range goes to the
    // native side in one call.
    modCount++;
    doRemoveRange(fromIndex, toIndex);
  }

  public int size() {
    return doSize();
  }

  public AnchorTopologyVector() {
    this(multilateration_native_WrapperJNI.new_AnchorTopologyVector__SWIG_0(), true);
  }

  public AnchorTopologyVector(AnchorTopologyVector other) {
    this(multilateration_native_WrapperJNI.new_AnchorTopologyVector__SWIG_1(AnchorTopologyVector.getCPtr(other), other), true);
  }

  public long capacity() {
    return multilateration_native_WrapperJNI.AnchorTopologyVector_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    multilateration_native_WrapperJNI.AnchorTopologyVector_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return multilateration_native_WrapperJNI.AnchorTopologyVector_isEmpty(swigCPtr, this);
  }

  public void clear() {
    multilateration_native_WrapperJNI.AnchorTopologyVector_clear(swigCPtr, this);
  }

  public AnchorTopologyVector(int count, AnchorTopology value) {
    // The new vector holds count entries made from value's pointer, and this object owns it.
    this(multilateration_native_WrapperJNI.new_AnchorTopologyVector__SWIG_2(count, AnchorTopology.getCPtr(value), value), true);
  }

  private int doSize() {
    return multilateration_native_WrapperJNI.AnchorTopologyVector_doSize(swigCPtr, this);
  }

  private void doAdd(AnchorTopology x) {
    multilateration_native_WrapperJNI.AnchorTopologyVector_doAdd__SWIG_0(swigCPtr, this, AnchorTopology.getCPtr(x), x);
  }

  private void doAdd(int index, AnchorTopology x) {
    multilateration_native_WrapperJNI.AnchorTopologyVector_doAdd__SWIG_1(swigCPtr, this, index, AnchorTopology.getCPtr(x), x);
  }

  private AnchorTopology doRemove(int index) {
    // The removed element comes back owning its pointer, so the caller's delete, or finalization,
    // frees it.
    return new AnchorTopology(multilateration_native_WrapperJNI.AnchorTopologyVector_doRemove(swigCPtr, this, index), true);
  }

  private AnchorTopology doGet(int index) {
    // The element stays in the vector: this wrapper does not own it, and deleting it frees
    // nothing.
    return new AnchorTopology(multilateration_native_WrapperJNI.AnchorTopologyVector_doGet(swigCPtr, this, index), false);
  }

  private AnchorTopology doSet(int index, AnchorTopology val) {
    // List.set must return the element it replaced; here that object owns its pointer, so deleting
    // it frees that element.
    return new AnchorTopology(multilateration_native_WrapperJNI.AnchorTopologyVector_doSet(swigCPtr, this, index, AnchorTopology.getCPtr(val), val), true);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    multilateration_native_WrapperJNI.AnchorTopologyVector_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

}
