/*
 * Keeps SiteInfo objects in insertion order and refuses an element that contains() already finds.
 * SiteInfo as shown does not override equals, so a duplicate means the same object. The set is
 * serialized as an element count followed by each element in order.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////

public class SiteInfoSet
{
    private Vector vSiteInfo = new Vector();          
    
    public boolean add(SiteInfo si)
    {
        // Returns false and leaves the set unchanged when the element is already present.
        if (vSiteInfo.contains(si))
            return false;
        
        vSiteInfo.addElement(si);
        return true;
    }
    
    public void remove(SiteInfo si)
    {        
        vSiteInfo.removeElement(si);
    }   
    
    public int indexOf(SiteInfo si)
    {                
        return vSiteInfo.indexOf(si);
    }  
    
    public boolean contains(SiteInfo si)
    {
        return vSiteInfo.contains(si);
    }
    
    public SiteInfo elementAt(int i)
    {
        // Index must lie in 0 to size()-1.
        Debug.assertx(0 <= i && i < size());
        return (SiteInfo)vSiteInfo.elementAt(i);
    }  
    
    public int size()
    {        
        return vSiteInfo.size();
    }  
    
    /////////////////////////////////////////////////////////////////////////////
    
    public void write(ProtocolDataOutputStream s) throws IOException
    {
        // The count comes first so read knows how many elements follow.
        s.writeInt(size());
        
        for (int i = 0; i < size(); i++)
            elementAt(i).write(s);
    }  
    
    public static SiteInfoSet read(ProtocolDataInputStream s) throws IOException
    {
        int c;
        SiteInfoSet sis;
        
        sis = new SiteInfoSet();
        c = s.readInt();
        
        for (int i = 0; i < c; i++)
            sis.add(SiteInfo.read(s));
        
        return sis;
    }      
}
