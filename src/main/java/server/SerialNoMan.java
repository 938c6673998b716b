/*
 * Tracks taken serial numbers as set bits of a BitSet, bit n standing for number n; bit 0 is never
 * set, so 0 stays free to mean no number.
 */
package server;

import java.util.BitSet;

/**
 * Hands out serial numbers from 1 to a maximum, always the lowest free one, and remembers which
 * are taken. Numbers already in use (e.g. loaded from the database) are marked with allocate(int).
 */
public class SerialNoMan
{
	private int iMax;
	private BitSet bsAllocated = new BitSet();

	public SerialNoMan(int iMax)
	{
		this.iMax = iMax;
	}

	/**
	 * Returns the lowest free number and marks it taken, or 0 (no serial number) when all numbers
	 * up to the maximum are taken.
	 */
	public int allocate()
	{
		if (isFull())
			return 0;
		// Example: with 1, 2 and 4 taken, nextClearBit(1) gives 3.
		int i = bsAllocated.nextClearBit(1);
		bsAllocated.set(i);
		return i;
	}

	/**
	 * Marks a given number taken. 0 means no serial number and is ignored.
	 */
	public void allocate(int iSerialNo)
	{
		if (iSerialNo > 0)
			bsAllocated.set(iSerialNo);
	}

	public void free(int iSerialNo)
	{
		if (iSerialNo > 0)
			bsAllocated.clear(iSerialNo);
	}

	public boolean isFull()
	{
		// Full once every number from 1 to iMax is taken: with iMax 3 and 1 to 3 taken, the first
		// clear bit is 4, which is above 3.
		return bsAllocated.nextClearBit(1) > iMax;
	}

	/**
	 * Highest number taken, 0 when none is.
	 */
	public int getMaxAllocated()
	{
		// length() is one past the highest set bit, so this gives 4 when 4 is the highest taken;
		// with nothing taken, length() is 0 and the result is held at 0.
		return Math.max(bsAllocated.length() - 1, 0);
	}

	public int getCountAllocated()
	{
		// Each taken number is one set bit, so the set-bit count is the number taken.
		return bsAllocated.cardinality();
	}
}
