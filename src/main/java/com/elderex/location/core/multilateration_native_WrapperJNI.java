/*
 * Declares the native entry points behind the wrappers in this package, one static method per
 * constructor, destructor, field accessor or vector operation. Objects cross the boundary as long
 * addresses. A method acting on an object takes that address as jarg1 and the Java wrapper as
 * jarg1_. A long return is an address that the calling wrapper wraps with its own ownership flag.
 * Each method needs a native implementation bound before its first call, or the JVM throws
 * UnsatisfiedLinkError.
 */
package com.elderex.location.core;

public class multilateration_native_WrapperJNI {
	/**
	 * For the Range record, new_ returns a fresh address. The accessors move distance as a double
	 * and move anchor and tag as addresses.
	 */
	public final static native long new_Range();
	/**
	 * Like each delete_ entry here, delete_Range takes the bare address with no wrapper argument.
	 */
	public final static native void delete_Range(long jarg1);
	public final static native void Range_distance_set(long jarg1, Range jarg1_, double jarg2);
	public final static native double Range_distance_get(long jarg1, Range jarg1_);
	public final static native void Range_anchor_set(long jarg1, Range jarg1_, long jarg2, Anchor jarg2_);
	public final static native long Range_anchor_get(long jarg1, Range jarg1_);
	public final static native void Range_tag_set(long jarg1, Range jarg1_, long jarg2, Tag jarg2_);
	public final static native long Range_tag_get(long jarg1, Range jarg1_);
	/**
	 * Overloads are told apart by suffix: __SWIG_0 backs the empty constructor, __SWIG_1 the copy
	 * from the vector at jarg1, and __SWIG_2 the form taking an int count and one element.
	 */
	public final static native long new_RangeVector__SWIG_0();
	public final static native long new_RangeVector__SWIG_1(long jarg1, RangeVector jarg1_);
	public final static native long RangeVector_capacity(long jarg1, RangeVector jarg1_);
	/**
	 * reserve takes a long count; RangeVector's array constructor passes the array length here.
	 */
	public final static native void RangeVector_reserve(long jarg1, RangeVector jarg1_, long jarg2);
	public final static native boolean RangeVector_isEmpty(long jarg1, RangeVector jarg1_);
	public final static native void RangeVector_clear(long jarg1, RangeVector jarg1_);
	public final static native long new_RangeVector__SWIG_2(int jarg1, long jarg2, Range jarg2_);
	/**
	 * doSize returns int to match List.size, while capacity and reserve use long.
	 */
	public final static native int RangeVector_doSize(long jarg1, RangeVector jarg1_);
	/**
	 * doAdd__SWIG_0 backs add(e) and doAdd__SWIG_1 backs add(index, e), with the index in jarg2.
	 * The element arrives as an address plus its wrapper.
	 */
	public final static native void RangeVector_doAdd__SWIG_0(long jarg1, RangeVector jarg1_, long jarg2, Range jarg2_);
	public final static native void RangeVector_doAdd__SWIG_1(long jarg1, RangeVector jarg1_, int jarg2, long jarg3, Range jarg3_);
	/**
	 * RangeVector wraps the addresses returned by doRemove and doSet as owned, and the address
	 * from doGet as non-owned.
	 */
	public final static native long RangeVector_doRemove(long jarg1, RangeVector jarg1_, int jarg2);
	public final static native long RangeVector_doGet(long jarg1, RangeVector jarg1_, int jarg2);
	public final static native long RangeVector_doSet(long jarg1, RangeVector jarg1_, int jarg2, long jarg3, Range jarg3_);
	/**
	 * doRemoveRange receives the half-open fromIndex and toIndex bounds from
	 * AbstractList.removeRange.
	 */
	public final static native void RangeVector_doRemoveRange(long jarg1, RangeVector jarg1_, int jarg2, int jarg3);
	/**
	 * delete_RangeVector is called by RangeVector.delete only while swigCMemOwn is true.
	 */
	public final static native void delete_RangeVector(long jarg1);
	/**
	 * The Anchor record has a String id and a Device held by address.
	 */
	public final static native long new_Anchor();
	public final static native void delete_Anchor(long jarg1);
	public final static native void Anchor_id_set(long jarg1, Anchor jarg1_, String jarg2);
	public final static native String Anchor_id_get(long jarg1, Anchor jarg1_);
	public final static native void Anchor_device_set(long jarg1, Anchor jarg1_, long jarg2, Device jarg2_);
	public final static native long Anchor_device_get(long jarg1, Anchor jarg1_);
	/**
	 * DoubleVector holds primitives. Its elements cross as double values rather than addresses,
	 * and doRemove, doGet and doSet return the double itself.
	 */
	public final static native long new_DoubleVector__SWIG_0();
	public final static native long new_DoubleVector__SWIG_1(long jarg1, DoubleVector jarg1_);
	public final static native long DoubleVector_capacity(long jarg1, DoubleVector jarg1_);
	public final static native void DoubleVector_reserve(long jarg1, DoubleVector jarg1_, long jarg2);
	public final static native boolean DoubleVector_isEmpty(long jarg1, DoubleVector jarg1_);
	public final static native void DoubleVector_clear(long jarg1, DoubleVector jarg1_);
	/**
	 * The fill constructor takes the count and the double value directly.
	 */
	public final static native long new_DoubleVector__SWIG_2(int jarg1, double jarg2);
	public final static native int DoubleVector_doSize(long jarg1, DoubleVector jarg1_);
	public final static native void DoubleVector_doAdd__SWIG_0(long jarg1, DoubleVector jarg1_, double jarg2);
	public final static native void DoubleVector_doAdd__SWIG_1(long jarg1, DoubleVector jarg1_, int jarg2, double jarg3);
	public final static native double DoubleVector_doRemove(long jarg1, DoubleVector jarg1_, int jarg2);
	public final static native double DoubleVector_doGet(long jarg1, DoubleVector jarg1_, int jarg2);
	public final static native double DoubleVector_doSet(long jarg1, DoubleVector jarg1_, int jarg2, double jarg3);
	public final static native void DoubleVector_doRemoveRange(long jarg1, DoubleVector jarg1_, int jarg2, int jarg3);
	public final static native void delete_DoubleVector(long jarg1);
	/**
	 * AnchorTopology links an Anchor and a cartPosition DoubleVector by address and carries a
	 * String mapId.
	 */
	public final static native long new_AnchorTopology();
	public final static native void delete_AnchorTopology(long jarg1);
	public final static native void AnchorTopology_anchor_set(long jarg1, AnchorTopology jarg1_, long jarg2, Anchor jarg2_);
	public final static native long AnchorTopology_anchor_get(long jarg1, AnchorTopology jarg1_);
	public final static native void AnchorTopology_cartPosition_set(long jarg1, AnchorTopology jarg1_, long jarg2, DoubleVector jarg2_);
	public final static native long AnchorTopology_cartPosition_get(long jarg1, AnchorTopology jarg1_);
	public final static native void AnchorTopology_mapId_set(long jarg1, AnchorTopology jarg1_, String jarg2);
	public final static native String AnchorTopology_mapId_get(long jarg1, AnchorTopology jarg1_);
	/**
	 * AnchorTopologyVector repeats the RangeVector set of operations, with AnchorTopology elements
	 * passed by address.
	 */
	public final static native long new_AnchorTopologyVector__SWIG_0();
	public final static native long new_AnchorTopologyVector__SWIG_1(long jarg1, AnchorTopologyVector jarg1_);
	public final static native long AnchorTopologyVector_capacity(long jarg1, AnchorTopologyVector jarg1_);
	public final static native void AnchorTopologyVector_reserve(long jarg1, AnchorTopologyVector jarg1_, long jarg2);
	public final static native boolean AnchorTopologyVector_isEmpty(long jarg1, AnchorTopologyVector jarg1_);
	public final static native void AnchorTopologyVector_clear(long jarg1, AnchorTopologyVector jarg1_);
	public final static native long new_AnchorTopologyVector__SWIG_2(int jarg1, long jarg2, AnchorTopology jarg2_);
	public final static native int AnchorTopologyVector_doSize(long jarg1, AnchorTopologyVector jarg1_);
	public final static native void AnchorTopologyVector_doAdd__SWIG_0(long jarg1, AnchorTopologyVector jarg1_, long jarg2, AnchorTopology jarg2_);
	public final static native void AnchorTopologyVector_doAdd__SWIG_1(long jarg1, AnchorTopologyVector jarg1_, int jarg2, long jarg3, AnchorTopology jarg3_);
	public final static native long AnchorTopologyVector_doRemove(long jarg1, AnchorTopologyVector jarg1_, int jarg2);
	public final static native long AnchorTopologyVector_doGet(long jarg1, AnchorTopologyVector jarg1_, int jarg2);
	public final static native long AnchorTopologyVector_doSet(long jarg1, AnchorTopologyVector jarg1_, int jarg2, long jarg3, AnchorTopology jarg3_);
	public final static native void AnchorTopologyVector_doRemoveRange(long jarg1, AnchorTopologyVector jarg1_, int jarg2, int jarg3);
	public final static native void delete_AnchorTopologyVector(long jarg1);
	/**
	 * Takes three (address, wrapper) pairs for anchors, ranges and prev_estimate and returns the
	 * address of a DoubleVector, which multilateration.compute wraps as owned.
	 */
	public final static native long multilateration_compute(long jarg1, AnchorTopologyVector jarg1_, long jarg2, RangeVector jarg2_, long jarg3, DoubleVector jarg3_);
	/**
	 * new_multilateration and delete_multilateration back the instance form of the multilateration
	 * class.
	 */
	public final static native long new_multilateration();
	public final static native void delete_multilateration(long jarg1);
	/**
	 * The Device record has a single String field, mac.
	 */
	public final static native long new_Device();
	public final static native void delete_Device(long jarg1);
	public final static native void Device_mac_set(long jarg1, Device jarg1_, String jarg2);
	public final static native String Device_mac_get(long jarg1, Device jarg1_);
	/**
	 * AnchorRssi pairs an Anchor address with a double rssi.
	 */
	public final static native long new_AnchorRssi();
	public final static native void delete_AnchorRssi(long jarg1);
	public final static native void AnchorRssi_anchor_set(long jarg1, AnchorRssi jarg1_, long jarg2, Anchor jarg2_);
	public final static native long AnchorRssi_anchor_get(long jarg1, AnchorRssi jarg1_);
	public final static native void AnchorRssi_rssi_set(long jarg1, AnchorRssi jarg1_, double jarg2);
	public final static native double AnchorRssi_rssi_get(long jarg1, AnchorRssi jarg1_);
	/**
	 * These are the Tag record accessors. A 0 returned by Tag_device_get becomes null in
	 * Tag.getDevice.
	 */
	public final static native long new_Tag();
	public final static native void delete_Tag(long jarg1);
	public final static native void Tag_id_set(long jarg1, Tag jarg1_, String jarg2);
	public final static native String Tag_id_get(long jarg1, Tag jarg1_);
	public final static native void Tag_device_set(long jarg1, Tag jarg1_, long jarg2, Device jarg2_);
	public final static native long Tag_device_get(long jarg1, Tag jarg1_);
	/**
	 * mds_compute takes one VecVecDouble and returns an address that mds.compute wraps as owned.
	 */
	public final static native long new_mds();
	public final static native void delete_mds(long jarg1);
	public final static native long mds_compute(long jarg1, VecVecDouble jarg1_);
	/**
	 * TagPosition links a Tag and a cartPosition DoubleVector, both by address.
	 */
	public final static native long new_TagPosition();
	public final static native void delete_TagPosition(long jarg1);
	public final static native void TagPosition_tag_set(long jarg1, TagPosition jarg1_, long jarg2, Tag jarg2_);
	public final static native long TagPosition_tag_get(long jarg1, TagPosition jarg1_);
	public final static native void TagPosition_cartPosition_set(long jarg1, TagPosition jarg1_, long jarg2, DoubleVector jarg2_);
	public final static native long TagPosition_cartPosition_get(long jarg1, TagPosition jarg1_);
	/**
	 * The Map record has a String id, int level, width and height, and an AnchorTopologyVector of
	 * anchors held by address.
	 */
	public final static native void Map_id_set(long jarg1, Map jarg1_, String jarg2);
	public final static native String Map_id_get(long jarg1, Map jarg1_);
	public final static native void Map_level_set(long jarg1, Map jarg1_, int jarg2);
	public final static native int Map_level_get(long jarg1, Map jarg1_);
	public final static native void Map_width_set(long jarg1, Map jarg1_, int jarg2);
	public final static native int Map_width_get(long jarg1, Map jarg1_);
	public final static native void Map_height_set(long jarg1, Map jarg1_, int jarg2);
	public final static native int Map_height_get(long jarg1, Map jarg1_);
	public final static native void Map_anchors_set(long jarg1, Map jarg1_, long jarg2, AnchorTopologyVector jarg2_);
	public final static native long Map_anchors_get(long jarg1, Map jarg1_);
	public final static native long new_Map();
	public final static native void delete_Map(long jarg1);
	/**
	 * VecVecDouble mirrors the RangeVector set of operations, with each DoubleVector row passed
	 * and returned as an address.
	 */
	public final static native void delete_VecVecDouble(long jarg1);
	public final static native long new_VecVecDouble__SWIG_0();
	public final static native long new_VecVecDouble__SWIG_1(long jarg1, VecVecDouble jarg1_);
	public final static native long VecVecDouble_capacity(long jarg1, VecVecDouble jarg1_);
	public final static native void VecVecDouble_reserve(long jarg1, VecVecDouble jarg1_, long jarg2);
	public final static native boolean VecVecDouble_isEmpty(long jarg1, VecVecDouble jarg1_);
	public final static native void VecVecDouble_clear(long jarg1, VecVecDouble jarg1_);
	/**
	 * The fill form takes the int count jarg1 and one row as an address plus its wrapper.
	 */
	public final static native long new_VecVecDouble__SWIG_2(int jarg1, long jarg2, DoubleVector jarg2_);
	public final static native int VecVecDouble_doSize(long jarg1, VecVecDouble jarg1_);
	public final static native void VecVecDouble_doAdd__SWIG_0(long jarg1, VecVecDouble jarg1_, long jarg2, DoubleVector jarg2_);
	public final static native void VecVecDouble_doAdd__SWIG_1(long jarg1, VecVecDouble jarg1_, int jarg2, long jarg3, DoubleVector jarg3_);
	/**
	 * VecVecDouble wraps the row addresses returned by doRemove and doSet as owned, and the
	 * address from doGet as non-owned.
	 */
	public final static native long VecVecDouble_doRemove(long jarg1, VecVecDouble jarg1_, int jarg2);
	public final static native long VecVecDouble_doGet(long jarg1, VecVecDouble jarg1_, int jarg2);
	public final static native long VecVecDouble_doSet(long jarg1, VecVecDouble jarg1_, int jarg2, long jarg3, DoubleVector jarg3_);
	public final static native void VecVecDouble_doRemoveRange(long jarg1, VecVecDouble jarg1_, int jarg2, int jarg3);
}
