/*
 * Runs an event loop on its own thread, taking events from a blocking queue and dispatching each
 * in posting order. Any thread can post. run dispatches until an interrupt event or a real thread
 * interrupt sets bInterrupted. An exception from one event is reported and the loop goes on. The
 * event being dispatched is kept in ev so others can inspect it.
 */
package server;

import java.util.concurrent.LinkedBlockingQueue;

////////////////////////////////////////////////////////////////////////////////
//
//  ABSTRACT EVENT QUEUE
//
////////////////////////////////////////////////////////////////////////////////

public class Q extends Thread
{
    // Nested class: Event

    public static class Event
    {
        public void dispatch()
        {
            // The base event reports failure; each posted event type must override dispatch.
            Debug.fail();
        }

        public long getTimeoutMillis()
        {
            // Default timeout of 60 seconds.
            return cTimeoutMillis;
        }

        public boolean isLogLongDispatchTime()
        {
            return true;
        }

        public void log()
        {
            // Does nothing unless overridden
        }

        public String toString()
        {
            return "Event " + getClass().getName();
        }
    }

         // Instance variables

    protected LinkedBlockingQueue q;
    protected Event ev;
    protected boolean bInterrupted;

         // Inner class: InterruptEvent

    private class InterruptEvent extends Event
    {
        public void dispatch()
        {
            // Runs on the queue thread itself, so bInterrupted is only written by that thread.
            bInterrupted = true;
        }
    }

        // Constants

    protected static final int cMaxCapacity = Integer.MAX_VALUE;
    protected static final long cTimeoutMillis = 60000;

        // Public interface

    public Q(String sName)
    {
        this(sName, cMaxCapacity);
    }

    public Q(String sName, int iMaxCapacity)
    {
        super(sName);

        // The default capacity is Integer.MAX_VALUE, so in practice posting blocks only with a
        // smaller given capacity.
        q = new LinkedBlockingQueue(iMaxCapacity);
        bInterrupted = false;
    }

    public void post(Event evPost)
    {
        try
        {
            // put blocks while the queue is full.
            q.put(evPost);
        }
        catch (InterruptedException ie)
        {
            // If the wait is interrupted the event is dropped and the caller's interrupt status is
            // restored.
            Thread.currentThread().interrupt();
        }
    }

    public void empty()
    {
        // This also drops a stop request posted by interrupt that has not been dispatched yet.
        q.clear();
    }

    // Thread interface

    public void run()
    {
        while (!bInterrupted)
        {
            try
            {
                ev = dequeue();
                ev.dispatch();
            }
            catch (InterruptedException e)
            {
                // A real interrupt during take also ends the loop, even with events still queued.
                bInterrupted = true;
            }
            catch (Exception e)
            {
                // The loop keeps running after a failed dispatch.
                DebugX.fail("Exception during Q dispatch of event: " + ev + "\n", e);
            }
        }
    }

    // Helpers

    protected Event dequeue() throws InterruptedException
    {
        return (Event)q.take();
    }

    // Accessors

    public Event getCurrentEvent()
    {
        return ev;
    }

    public int size()
    {
        return q.size();
    }

    // Thread overrides

    public void interrupt()
    {
        // Stopping is queued as an event, so everything posted before it is dispatched first.
        post(new InterruptEvent());
    }
}
