/*
 * Keeps a current value set plus a labelled stack of outer sets, so code can step into a nested
 * set with push and return with pop. Each push saves the current set under a label. pop restores
 * the set saved under the most recent matching label and discards any newer entries above it.
 */
package server;

import java.util.Vector;

public class VSStream
{
    protected VSet vs;
    protected VSetStack kss;

    public VSStream(VSet vs)
    {
        kss = new VSetStack();
        this.vs = vs;
    }

    public KVSet getKVSet()
    {
        // These typed getters assert the kind of the current set before casting it.
        DebugX.assertx(vs instanceof KVSet);
        return (KVSet) vs;
    }

    public XVSet getXVSet()
    {
        DebugX.assertx(vs instanceof XVSet);
        return (XVSet) vs;
    }

    public VSet getVSet()
    {
        return vs;
    }

    public void push(VSet vsNew, String sLabel)
    {
        kss.push(vs, sLabel);
        vs = vsNew;
    }

    public void pop(String sLabel)
    {
        vs = kss.pop(sLabel);
    }

    private class VSetStack
    {
        private Vector vVSets;
        private StringSet ssLabels;


        public VSetStack()
        {
            vVSets = new Vector();
            ssLabels = new StringSet();
        }

        public void push(VSet vs, String sLabel)
        {
            vVSets.addElement(vs);
            ssLabels.addMulti(sLabel);
        }

        public VSet pop(String sLabel)
        {
            int i = ssLabels.size();
            // The search runs from the top down and removes every entry it passes. For example,
            // after push(A,"x") and push(B,"y"), pop("x") removes both and returns A. If no label
            // matches, the stack ends up empty and DebugX.fail is called.
            while (i-- > 0) {
                String s = ssLabels.elementAt(i);
                ssLabels.remove(i);
                VSet vs = elementAt(i);
                vVSets.removeElementAt(i);
                if (sLabel.equals(s)) {
                    return vs;
                }
            }
            DebugX.fail();
            return null;
        }

        public VSet elementAt(int i)
        {
            return (VSet) vVSets.elementAt(i);
        }
    }
}
