/*
 * Presents a native sequence of Range records as a mutable java.util.List. The object holds only
 * the native address in swigCPtr and an ownership flag, and each overridden list method goes
 * through a private do* helper to a static call in multilateration_native_WrapperJNI. AbstractList
 * builds iterators, indexOf and equality from get and size. Calling delete releases the native
 * storage only when this wrapper owns it.
 */
package com.elderex.location.core;

import java.util.AbstractList;
import java.util.RandomAccess;

public class RangeVector extends AbstractList<Range> implements RandomAccess {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  /**
   * cMemoryOwn true means delete will free the address; false leaves the storage to whoever else
   * holds it.
   */
  protected RangeVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(RangeVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // The ownership flag is cleared before the native free and the address is zeroed after it, so
    // repeated or concurrent delete calls do nothing, and a non-owning wrapper only drops its
    // address.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        multilateration_native_WrapperJNI.delete_RangeVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

 public RangeVector(Range[] initialElements) {
    this();
    // Reserving the array length first lets the adds fill pre-sized storage; a null array throws
    // NullPointerException here.
    reserve(initialElements.length);

    for (Range element : initialElements) {
      add(element);
    }
  }

  public RangeVector(Iterable<Range> initialElements) {
    this();
    for (Range element : initialElements) {
      add(element);
    }
  }

  @Override
  public Range get(int index) {
    return doGet(index);
  }

  @Override
  public Range set(int index, Range e) {
    return doSet(index, e);
  }

  @Override
  public boolean add(Range e) {
    // Raising modCount before the change makes open AbstractList iterators fail with
    // ConcurrentModificationException.
    modCount++;
    doAdd(e);
    return true;
  }

  @Override
  public void add(int index, Range e) {
    modCount++;
    doAdd(index, e);
  }

  @Override
  public Range remove(int index) {
    modCount++;
    return doRemove(index);
  }

  @Override
  protected void removeRange(int fromIndex, int toIndex) {
    modCount++;
    doRemoveRange(fromIndex, toIndex);
  }

  @Override
  public int size() {
    return doSize();
  }

  public RangeVector() {
    this(multilateration_native_WrapperJNI.new_RangeVector__SWIG_0(), true);
  }

  public RangeVector(RangeVector other) {
    this(multilateration_native_WrapperJNI.new_RangeVector__SWIG_1(RangeVector.getCPtr(other), other), true);
  }

  public long capacity() {
    return multilateration_native_WrapperJNI.RangeVector_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    multilateration_native_WrapperJNI.RangeVector_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return multilateration_native_WrapperJNI.RangeVector_isEmpty(swigCPtr, this);
  }

  public void clear() {
    multilateration_native_WrapperJNI.RangeVector_clear(swigCPtr, this);
  }

  public RangeVector(int count, Range value) {
    this(multilateration_native_WrapperJNI.new_RangeVector__SWIG_2(count, Range.getCPtr(value), value), true);
  }

  private int doSize() {
    return multilateration_native_WrapperJNI.RangeVector_doSize(swigCPtr, this);
  }

  private void doAdd(Range x) {
    multilateration_native_WrapperJNI.RangeVector_doAdd__SWIG_0(swigCPtr, this, Range.getCPtr(x), x);
  }

  private void doAdd(int index, Range x) {
    multilateration_native_WrapperJNI.RangeVector_doAdd__SWIG_1(swigCPtr, this, index, Range.getCPtr(x), x);
  }

  private Range doRemove(int index) {
    // The removed element comes back with its ownership flag set to true.
    return new Range(multilateration_native_WrapperJNI.RangeVector_doRemove(swigCPtr, this, index), true);
  }

  private Range doGet(int index) {
    // Passing false means the returned Range does not own the element; the vector keeps
    // responsibility for it.
    return new Range(multilateration_native_WrapperJNI.RangeVector_doGet(swigCPtr, this, index), false);
  }

  private Range doSet(int index, Range val) {
    return new Range(multilateration_native_WrapperJNI.RangeVector_doSet(swigCPtr, this, index, Range.getCPtr(val), val), true);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    multilateration_native_WrapperJNI.RangeVector_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

}
