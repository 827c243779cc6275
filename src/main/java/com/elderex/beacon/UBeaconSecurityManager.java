/*
 * Computes and checks a 16-bit CRC that a beacon splits across its major and minor values.
 * computeCrc16 packs a key as hex bytes, a key as ASCII, the date as BCD and the major into an
 * 18-byte buffer and hashes it. checkIsCrcEquals tries today, tomorrow and yesterday on the host
 * clock to tolerate day differences. The writer helpers share one convention: they write at pos,
 * stop at end, zero-fill up to end and return the next position.
 */
package com.elderex.beacon;

import com.elderex.ble.obfuscated.Crc16;

import java.nio.charset.Charset;
import java.util.Calendar;

public class UBeaconSecurityManager {
	public static final String TAG = "elderex.UBeaconSecurityManager";

	/**
	 * converts a binary whole number to 2 digit BCD - e.g. 23 -> 0x23
	 *
	 * @param value number to convert
	 *
	 * @return BCD byte representation
	 */
	public static byte toBcd(final int value) {
	   // Only the last two decimal digits survive: 23 gives 0x23, and 123 also gives 0x23.
	   return (byte) ((value % 10) | ((value / 10 % 10) << 4));
	}

	/**
	 * writes a hex string as bytes, updating the buffer at the current pointer, zero filling up to end and returning the new buffer pointer index
	 *
	 * @return buffer pointer
	 */
	public static int writeHex(final byte[] adv, int pos, final int end, final String newString) {

	    byte[] newBytes = newString.getBytes(Charset.forName("US-ASCII"));

		int length = newBytes.length;

		// Each pair of hex characters becomes one byte, so "A1B2" writes 0xA1 and 0xB2. A trailing
		// odd character is ignored.
		for (int idx = 0; idx < length -1  && pos < end; idx += 2) {
			adv[pos++] =  (byte)((Character.digit(newBytes[idx], 16) << 4) | Character.digit(newBytes[idx + 1], 16));
		}

		for (;pos < end; pos++) {
			adv[pos] = 0;
		}

		return pos;
	}

	/**
	 * check if CRC is valid for a ubeacon ranged with tolerance for day differences between the host and beacon
	 *
	 * @param major value written into the CRC input
	 * @param beaconKey key written as ASCII
	 * @param hexKey key written as hex bytes
	 * @param crc CRC to compare with
	 *
	 * @return is valid
	 */
	public static boolean checkIsCrcEquals(int major, String beaconKey, String hexKey, int crc) {
		Calendar dateItem = Calendar.getInstance();
		int year = dateItem.get(Calendar.YEAR);
		int month = dateItem.get(Calendar.MONTH) + 1;
		int day = dateItem.get(Calendar.DATE);

		int computed = UBeaconSecurityManager.computeCrc16(year, month, day, major, beaconKey, hexKey);
		if (computed == crc) {
			return true;
		}

		// check for tomorrow
		dateItem.set(year, month -1, day + 1);

		int yearTomorrow = dateItem.get(Calendar.YEAR);
		int monthTomorrow = dateItem.get(Calendar.MONTH) + 1;
		int dayTomorrow = dateItem.get(Calendar.DATE);

		computed = UBeaconSecurityManager.computeCrc16(yearTomorrow, monthTomorrow, dayTomorrow, major, beaconKey, hexKey);
		if (computed == crc) {
			return true;
		}

		// check for yesterday
		dateItem.set(year, month -1, day - 1);

		int yearYesterday = dateItem.get(Calendar.YEAR);
		int monthYesterday = dateItem.get(Calendar.MONTH) + 1;
		int dayYesterday = dateItem.get(Calendar.DATE);
		computed = UBeaconSecurityManager.computeCrc16(yearYesterday, monthYesterday, dayYesterday, major, beaconKey, hexKey);
		if (computed == crc) {
			return true;
		}

		return false;
	}

	/**
	 * copies a String into byte array, updating the buffer at the current pointer and returning the new buffer pointer index
	 *
	 * @return buffer pointer, with numBytes increment
	 */
	public static int writeAscii(final byte[] adv, int pos, final int end, final String newString) {

		byte[] newBytes = newString.getBytes(Charset.forName("US-ASCII"));

		// Characters past end are dropped and a short string is zero-padded, so the field always
		// fills end - pos bytes.
		for (int idx = 0; idx < newBytes.length && pos < end; pos++, idx++) {
			adv[pos] =  newBytes[idx];
		}

		for (;pos < end; pos++) {
			adv[pos] = 0;
		}

		return pos;

	}

	/**
	 * compute a elderex advertisement CRC
	 *
	 * @param year
	 * @param month
	 * @param day
	 * @param major
	 * @param beaconKey key written as ASCII
	 * @param hexKey key written as hex bytes
	 *
	 * @return packed 2 byte CRC value
	 */
	public static int computeCrc16(int year, final int month, final int day, int major, final String beaconKey, final String hexKey) {
		// Byte layout: 0–5 hex key, 6–11 ASCII key, 12–14 year, month and day in BCD, 15–16 major
		// high then low, 17 zero.
		byte[] scratch = new byte[18];
		int pos = 0;

		pos = writeHex(scratch, pos, 6, hexKey);

		// writeHex always returns 6 here, so the ASCII field occupies bytes 6 to 11.
		pos = writeAscii(scratch, pos, pos + 6, beaconKey);

		pos = writeByte(scratch, pos, toBcd(year));
		pos = writeByte(scratch, pos, toBcd(month));
		pos = writeByte(scratch, pos, toBcd(day));

		pos = writeByte(scratch, pos, highByte(major));
		pos = writeByte(scratch, pos, lowByte(major));

		for (; pos < scratch.length; pos++) {
			scratch[pos] = 0;
		}

		return Crc16.compute(scratch);
	}

	/**
	 * writes a single byte, updating the buffer at the current pointer and returning the new buffer pointer index
	 *
	 * @return buffer pointer, with numBytes increment
	 */
	public static int writeByte(final byte[] adv, final int pos, final byte data) {
	   adv[pos] = data;
	   return pos + 1;
	}

	public static byte highByte(int val) {
		// Example: 0x1234 gives 0x12, and lowByte gives 0x34.
		val &= 0xff00;
		// high byte
		return (byte) (val >> 8);
	}

	public static byte lowByte(int val) {
		val &= 0xff;

		return (byte) val;
	}

	public static int getMajorFromAdvertisement(final int major, final int minor) {
		// The real major keeps its own high byte and takes the minor's low byte. For example,
		// major 0x1234 and minor 0x5678 give 0x1278.
		return (minor & 0xff) |(major & 0xff00);
	}

	public static int getCrc16FromAdvertisement(final int major, final int minor) {
		// The same inputs give a CRC of 0x3456: the major's low byte on top and the minor's high
		// byte below.
		return ((major & 0xff) << 8) | ((minor & 0xff00) >> 8);
	}

}
