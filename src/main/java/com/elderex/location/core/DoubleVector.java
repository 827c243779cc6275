/*
 * Presents a native vector of doubles as a java.util.List<Double>. AbstractList's methods go
 * through private do* helpers to multilateration_native_WrapperJNI, and structural changes raise
 * modCount first, so iterators fail fast. Elements are plain values, so no element carries
 * ownership; only the vector itself is freed by delete when owned. Boxing happens at this
 * boundary: doubles coming out become Double objects, and Doubles going in are unboxed.
 */
package com.elderex.location.core;

public class DoubleVector extends java.util.AbstractList<Double> implements java.util.RandomAccess {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected DoubleVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DoubleVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        multilateration_native_WrapperJNI.delete_DoubleVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public DoubleVector(double[] initialElements) {
    this();
    // Room for the whole array is reserved before the one-by-one adds.
    reserve(initialElements.length);

    for (double element : initialElements) {
      add(element);
    }
  }

  public DoubleVector(Iterable<Double> initialElements) {
    this();
    // Each Double is unboxed into a double. A null element therefore throws NullPointerException,
    // and the elements before it stay added.
    for (double element : initialElements) {
      add(element);
    }
  }

  public Double get(int index) {
    // The double from doGet is boxed on every call, so get never returns null.
    return doGet(index);
  }

  public Double set(int index, Double e) {
    // e is unboxed for doSet(int,double), so a null e throws NullPointerException before any
    // native call.
    return doSet(index, e);
  }

  public boolean add(Double e) {
    // An iterator opened before this add sees the changed modCount and throws on its next step.
    modCount++;
    doAdd(e);
    return true;
  }

  public void add(int index, Double e) {
    modCount++;
    doAdd(index, e);
  }

  public Double remove(int index) {
    modCount++;
    return doRemove(index);
  }

  protected void removeRange(int fromIndex, int toIndex) {
    modCount++;
    doRemoveRange(fromIndex, toIndex);
  }

  public int size() {
    return doSize();
  }

  public DoubleVector() {
    this(multilateration_native_WrapperJNI.new_DoubleVector__SWIG_0(), true);
  }

  public DoubleVector(DoubleVector other) {
    // The result wraps a new native vector built from other's pointer, and this object owns it.
    this(multilateration_native_WrapperJNI.new_DoubleVector__SWIG_1(DoubleVector.getCPtr(other), other), true);
  }

  public long capacity() {
    return multilateration_native_WrapperJNI.DoubleVector_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    multilateration_native_WrapperJNI.DoubleVector_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return multilateration_native_WrapperJNI.DoubleVector_isEmpty(swigCPtr, this);
  }

  public void clear() {
    multilateration_native_WrapperJNI.DoubleVector_clear(swigCPtr, this);
  }

  public DoubleVector(int count, double value) {
    // Builds count entries all equal to value, e.g. (3, 0.5) gives [0.5, 0.5, 0.5].
    this(multilateration_native_WrapperJNI.new_DoubleVector__SWIG_2(count, value), true);
  }

  private int doSize() {
    return multilateration_native_WrapperJNI.DoubleVector_doSize(swigCPtr, this);
  }

  private void doAdd(double x) {
    multilateration_native_WrapperJNI.DoubleVector_doAdd__SWIG_0(swigCPtr, this, x);
  }

  private void doAdd(int index, double x) {
    multilateration_native_WrapperJNI.DoubleVector_doAdd__SWIG_1(swigCPtr, this, index, x);
  }

  private double doRemove(int index) {
    // Remove and set return the old number by value; unlike AnchorTopologyVector, there is no
    // element wrapper to free.
    return multilateration_native_WrapperJNI.DoubleVector_doRemove(swigCPtr, this, index);
  }

  private double doGet(int index) {
    return multilateration_native_WrapperJNI.DoubleVector_doGet(swigCPtr, this, index);
  }

  private double doSet(int index, double val) {
    return multilateration_native_WrapperJNI.DoubleVector_doSet(swigCPtr, this, index, val);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    multilateration_native_WrapperJNI.DoubleVector_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

}
