package server;

/**
 * A NameInfoDeltaQueue stores a collection of changes to the system's openNames.
 */
public class NameInfoDeltaQueue extends Queue {
    private static final int cInitCapacity = 1000;

    public NameInfoDeltaQueue() {
        super(cInitCapacity);
    }

    public void enqueue(NameInfoDelta nid) {
        super.enqueueObject(nid);
    }

    public void enqueue(NameInfoDeltaSet nids) {
        int c = nids.size();
        for (int i = 0; i < c; i++)
            enqueue(nids.elementAt(i));
    }

    // Gets the oldest item in the queue (the first one that was added).
    public NameInfoDelta dequeue() {
        return (NameInfoDelta)super.dequeueObject();
    }

    // Collects the cDeltas most recent deltas.
    public NameInfoDeltaSet getDeltas(int cDeltas) {
        NameInfoDeltaSet nids = new NameInfoDeltaSet();
        // Passes indices cDeltas-1 down to 0 to getNewestObject; for 3 that is 2, 1, 0. Zero or a
        // negative count gives an empty set.
        while (cDeltas-- > 0)
            nids.add((NameInfoDelta)getNewestObject(cDeltas));
        return nids;
    }
}
