/*
 * Drives SerialNoMan instances with small maximums through allocate(n), allocate() and free(n),
 * checking each number returned and when isFull turns.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Users, groups and devices get their serial numbers from a SerialNoMan: always the lowest free
 * number, never one already loaded from the database, a freed number comes back, and past the
 * maximum there is none (0).
 */
public class SerialNoManTest
{
	@Test
	public void allocateGivesTheLowestFreeNumber()
	{
		SerialNoMan snm = new SerialNoMan(10);
		// allocate(n) marks a given number as taken, the way numbers loaded from the database are
		// marked.
		snm.allocate(1);
		snm.allocate(3);
		// With 1 and 3 taken, the lowest free numbers are 2 and then 4.
		assertEquals(2, snm.allocate());
		assertEquals(4, snm.allocate());
		snm.free(2);
		assertEquals(2, snm.allocate());
		assertEquals(5, snm.allocate());
	}

	@Test
	public void fullAtTheMaximum()
	{
		SerialNoMan snm = new SerialNoMan(3);
		snm.allocate(2);
		// With 2 taken, this call gets 1, leaving 3 as the last free number under the maximum.
		snm.allocate();
		assertFalse(snm.isFull());
		assertEquals(3, snm.allocate());
		assertTrue(snm.isFull());
		assertEquals(0, snm.allocate());
		snm.free(1);
		assertFalse(snm.isFull());
		assertEquals(1, snm.allocate());
	}
}
