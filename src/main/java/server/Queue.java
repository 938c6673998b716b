package server;

// thread-unsafe
public class Queue {
	private Object[] q;
	private int cCapacity;
	private int cQ;
	private int iOldest;
	private int iNewest;
	private int cNullReturned; // ## for debugging

	public Queue(int cInitCapacity) {
		init(cInitCapacity);
	}

	private void init(int cInitCapacity) {
		cCapacity = cInitCapacity;
		q = new Object[cCapacity];
		iOldest = 0; // initially empty queue, this is next dequeue index
		iNewest = cCapacity - 1; // initially empty queue, next enqueue goes one past this index
		cQ = 0;
		cNullReturned = 0; // ## for debugging
	}

	/**
	 * Requires an initial capacity above 0, since doubling a capacity of 0 leaves it at 0.
	 */
	public void enqueueObject(Object o) {
		if (cQ == cCapacity)
			enlarge();
		iNewest = (iNewest + 1) % cCapacity;
		q[iNewest] = o;
		cQ++;
	}

	public Object dequeueObject() {
		if (cQ == 0)
			{
			// ## Stats for debugging
			cNullReturned++;

			return null;
			}

		Object o = q[iOldest];
		q[iOldest] = null;
		iOldest = (iOldest + 1) % cCapacity;
		cQ--;

		return o;
	}

	// Expensive operation (not constant time): for most calls, queue size should be very shallow.
	public void removeObject(Object o) {
		// Passes every element through the queue once, dropping all entries that are the same
		// object as o and keeping the order of the rest.
		int c = cQ;
		while (c-- > 0)
			{
			Object oNext = dequeueObject();
			if (oNext != o)
				enqueueObject(oNext);
			}
	}

	// ## for debugging
	public Object getOldestObject() {
		return (cQ > 0) ? q[iOldest] : null;
	}

	// ## for debugging
	public int getCountNullReturned() {
		return cNullReturned;
	}

	// ## for debugging
	public Object getNewestObject(int n) {
		if (cQ < n)
			return null;
		else if (iNewest >= n)
			return q[(iNewest - n) % cCapacity];
		else
			return q[(cCapacity + iNewest - n) % cCapacity];
	}

	public int size() {
		return cQ;
	}

	public void empty() {
		init(cCapacity);
	}

	private void enlarge() {
		int cNewCapacity = cCapacity * 2;
		Object[] qNew = new Object[cNewCapacity];
		int cDelta = cNewCapacity - cCapacity;

		System.arraycopy(q, 0, qNew, 0, iOldest); // copy first chunk intact
		// Elements from iOldest to the end move to the top of the larger array. For example,
		// capacity 4 with iOldest 2 becomes capacity 8 with those two at 6 and 7, and iOldest
		// becomes 6.
		System.arraycopy(q, iOldest, qNew, iOldest + cDelta, cCapacity - iOldest); // copy second chunk with offset

		// When iOldest is 0 the whole array moved, so iNewest moves with it. Otherwise iNewest
		// lies in the first chunk and stays where it is.
		if (iOldest == 0)
			iNewest += cDelta;
		iOldest += cDelta;

		q = qNew;
		cCapacity = cNewCapacity;
	}
}
