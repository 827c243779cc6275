/*
 * Presents a native sequence of DoubleVector rows as a mutable java.util.List, giving a two-level
 * table of doubles such as the input and output of mds.compute. Each list method forwards through
 * a private do* helper to a static native call that takes the swigCPtr address together with this
 * object. Structural changes raise modCount first so AbstractList iterators detect them. delete
 * frees the native storage only when swigCMemOwn is true.
 */
package com.elderex.location.core;

import java.util.AbstractList;
import java.util.RandomAccess;

public class VecVecDouble extends AbstractList<DoubleVector> implements RandomAccess {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected VecVecDouble(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(VecVecDouble obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Zeroing the address after the optional free turns later calls into no-ops, and synchronized
    // keeps a finalizer and an explicit call from freeing twice.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        multilateration_native_WrapperJNI.delete_VecVecDouble(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

 public VecVecDouble(DoubleVector[] initialElements) {
    this();
    reserve(initialElements.length);

    for (DoubleVector element : initialElements) {
      add(element);
    }
  }

  public VecVecDouble(Iterable<DoubleVector> initialElements) {
    this();
    for (DoubleVector element : initialElements) {
      add(element);
    }
  }

  @Override
  public DoubleVector get(int index) {
    return doGet(index);
  }

  @Override
  public DoubleVector set(int index, DoubleVector e) {
    // Under the List contract, set returns the previous row. For example, on [r0, r1, r2], set(1,
    // x) yields an owning wrapper for r1 and leaves [r0, x, r2].
    return doSet(index, e);
  }

  @Override
  public boolean add(DoubleVector e) {
    modCount++;
    doAdd(e);
    return true;
  }

  @Override
  public void add(int index, DoubleVector e) {
    modCount++;
    doAdd(index, e);
  }

  @Override
  public DoubleVector remove(int index) {
    modCount++;
    return doRemove(index);
  }

  @Override
  protected void removeRange(int fromIndex, int toIndex) {
    modCount++;
    // Bounds are half-open, so removeRange(1, 3) on [r0, r1, r2, r3] leaves [r0, r3]. AbstractList
    // reaches this through subList(...).clear().
    doRemoveRange(fromIndex, toIndex);
  }

  @Override
  public int size() {
    return doSize();
  }

  public VecVecDouble() {
    this(multilateration_native_WrapperJNI.new_VecVecDouble__SWIG_0(), true);
  }

  public VecVecDouble(VecVecDouble other) {
    // The new wrapper owns the returned address; a null source is sent as address 0.
    this(multilateration_native_WrapperJNI.new_VecVecDouble__SWIG_1(VecVecDouble.getCPtr(other), other), true);
  }

  public long capacity() {
    return multilateration_native_WrapperJNI.VecVecDouble_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    multilateration_native_WrapperJNI.VecVecDouble_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return multilateration_native_WrapperJNI.VecVecDouble_isEmpty(swigCPtr, this);
  }

  public void clear() {
    multilateration_native_WrapperJNI.VecVecDouble_clear(swigCPtr, this);
  }

  public VecVecDouble(int count, DoubleVector value) {
    this(multilateration_native_WrapperJNI.new_VecVecDouble__SWIG_2(count, DoubleVector.getCPtr(value), value), true);
  }

  private int doSize() {
    return multilateration_native_WrapperJNI.VecVecDouble_doSize(swigCPtr, this);
  }

  private void doAdd(DoubleVector x) {
    multilateration_native_WrapperJNI.VecVecDouble_doAdd__SWIG_0(swigCPtr, this, DoubleVector.getCPtr(x), x);
  }

  private void doAdd(int index, DoubleVector x) {
    multilateration_native_WrapperJNI.VecVecDouble_doAdd__SWIG_1(swigCPtr, this, index, DoubleVector.getCPtr(x), x);
  }

  private DoubleVector doRemove(int index) {
    return new DoubleVector(multilateration_native_WrapperJNI.VecVecDouble_doRemove(swigCPtr, this, index), true);
  }

  private DoubleVector doGet(int index) {
    // Rows fetched by get are created with ownership false; the table remains responsible for
    // them.
    return new DoubleVector(multilateration_native_WrapperJNI.VecVecDouble_doGet(swigCPtr, this, index), false);
  }

  private DoubleVector doSet(int index, DoubleVector val) {
    return new DoubleVector(multilateration_native_WrapperJNI.VecVecDouble_doSet(swigCPtr, this, index, DoubleVector.getCPtr(val), val), true);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    multilateration_native_WrapperJNI.VecVecDouble_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

}
