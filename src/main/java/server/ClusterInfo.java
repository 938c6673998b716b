/*
 * Holds whether clustering is on and the list of cluster members, each a host with a description
 * and an external host. It moves that data through two formats: a binary form over
 * DataInput/DataOutput streams and a keyed form over VSData streams. In each format, read mirrors
 * write field for field, so the two must change together. Copies are deep, since copying the info
 * copies the member set, which copies each member. Host lookups compare through
 * NetworkMan.areSameHost rather than plain string equality.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

public class ClusterInfo
{
	public boolean bEnabled;
	public MemberSet msCluster;
	public ClusterInfo(ServerConfig sc) {
		bEnabled = sc.isClusterEnabled();
		// Members come from the comma-delimited config string through addMulti, so a host listed
		// twice stays twice; only the local-host step that follows checks for duplicates.
		msCluster = new MemberSet(StringSet.fromDelimited(sc.getClusterMembers(),","));
		addThisToCluster();
	}
	
	public boolean addThisToCluster() {
		// Add in this host, if it is not already there.
		// Return true if it had to be added.
		if (msCluster.find(NetworkMan.getHostName())==null) {
			msCluster.add(new Member(NetworkMan.getHostName(),"",""));
			return true;
		}
		return false;
	}
	
	/**
	 * Unlike the config constructor, this one does not add the local host.
	 */
	public ClusterInfo(boolean bEnabled, StringSet ssCluster) {
		this.bEnabled = bEnabled;
		this.msCluster = new MemberSet(ssCluster);
	}
	private ClusterInfo() {
	}
	public ClusterInfo(ClusterInfo ci) {
		bEnabled = ci.bEnabled;
		msCluster = ci.msCluster.copy();
	}
	public ClusterInfo copy() {
		return new ClusterInfo(this);
	}
	
	/**
	 * When clustering is enabled, the result holds resolved IP addresses rather than names, and
	 * members whose lookup returns null are dropped; when disabled, it holds only the local host
	 * name, unresolved.
	 */
	public StringSet getEnabledHostNames() {
		if (bEnabled)
			return msCluster.getHostNames();
		else // return a StringSet with just this host in it.
			return new StringSet(NetworkMan.getHostName());
	}
	
	/**
	 * The binary layout is one boolean, then an int member count, then three UTF strings per
	 * member.
	 */
	public void write(DataOutputStream s) throws IOException {
		s.writeBoolean(bEnabled);
		msCluster.write(s);
	}
	
	public static ClusterInfo read(DataInputStream s) throws IOException {
		ClusterInfo ci = new ClusterInfo();
		ci.bEnabled = s.readBoolean();
		ci.msCluster = MemberSet.read(s);
		return ci;
	}

	// XML accessors
	public void write(VSDataOutputStream s, String sKey) {
		s.writeSet(sKey);
		s.write("Cluster Enabled",bEnabled);
		msCluster.write(s,"Cluster Members");
		s.endWriteSet();
	}
	
	public static ClusterInfo read(VSDataInputStream s, String sKey, ClusterInfo ciDefault) throws DLException {
		// A missing set yields a copy of the default, so callers may change the result; when the
		// set is present, each missing field falls back to the matching field of ciDefault.
		if (!s.readSet(sKey)) return ciDefault.copy();
		
		ClusterInfo ci = new ClusterInfo();
		ci.bEnabled = s.read("Cluster Enabled",ciDefault.bEnabled);
		ci.msCluster = MemberSet.read(s,"Cluster Members",ciDefault.msCluster);
		s.endReadSet();
		return ci;
	}

	public static class MemberSet
	{
		private Vector vMembers = new Vector();

		public MemberSet() {}
		public MemberSet(Member m) { addMulti(m); }
		public MemberSet(MemberSet ms) {
			this();
			for (int i=0;i<ms.size();i++)
				vMembers.addElement(ms.elementAt(i).copy());
		}
		// Create a MemberSet from a StringSet of host names
		public MemberSet(StringSet ssHosts) {
			this();
			for (int i=0;i<ssHosts.size();i++)
				addMulti(new Member(ssHosts.elementAt(i),"",""));
		}
		public MemberSet copy() {
			return new MemberSet(this);
		}

		/**
		 * Rejects a member whose host already matches through find; addMulti skips this check, so
		 * the set stays free of duplicates only if callers use this method.
		 */
		public boolean add(Member m) {
			if (find(m.sHost)!=null) return false;
			vMembers.addElement(m);
			return true;
		}
		
		public void addMulti(Member m) {
			vMembers.addElement(m);
		}

		/**
		 * Calls add for each element, so hosts already present are skipped; the added Member
		 * objects are shared, not copied.
		 */
		public void add(MemberSet ms) {
			for (int i=0;i<ms.size();i++)
				add(ms.elementAt(i));
		}
		/**
		 * Vector.removeElement matches with equals, which Member does not override, so only that
		 * exact object is removed; a copy with the same host stays.
		 */
		public void remove(Member m) {
			vMembers.removeElement(m);
		}

		public int indexOf(Member m) {
			return vMembers.indexOf(m);
		}

		public Member elementAt(int i) {
			return (Member)vMembers.elementAt(i);
		}
		public void setElementAt(int i, Member m) {
			vMembers.setElementAt(m,i);
		}
		public int size() {
			return vMembers.size();
		}
		
		public Member find(String sHost) {
			for (int i=0;i<size();i++)
				if (NetworkMan.areSameHost(elementAt(i).sHost,sHost))
					return elementAt(i);
			return null;
		}
		
		// return a StringSet which contains the IP Addresses of the hosts
		// in the MemberSet.
		public StringSet getHostNames() {
			StringSet ss = new StringSet();
			for (int i=0;i<size();i++) {
				InetAddress ia = NetworkMan.getInetAddr(elementAt(i).sHost);
				if (ia != null)
					ss.addMulti(ia.getHostAddress());
			}
			return ss;
		}
		
		public void empty() {
			vMembers.removeAllElements();
		}

		public String toString() {
			String s = "";
			for (int i=0;i<size();i++) {
				if (i!=0) s += " ";
				s += elementAt(i);
			}
			return s;
		}
		
		public void write(DataOutputStream s) throws IOException {
			s.writeInt(size());
			for (int i=0;i<size();i++)
				elementAt(i).write(s);
		}
		public static MemberSet read(DataInputStream s) throws IOException {
			MemberSet ms = new MemberSet();
			int c = s.readInt();
			for (int i=0;i<c;i++)
				ms.addMulti(Member.read(s));
			return ms;
		}
		
		// XML accessors
		public void write(VSDataOutputStream s, String sKey) {
			s.writeSetX(sKey);
			int c = size();
			for (int i=0; i<c; i++) {
				s.writeSet(); 
				elementAt(i).write(s);
				s.endWriteSet();
			}
			s.endWriteSet();
		}
		
		public static MemberSet read(VSDataInputStream s, String sKey, MemberSet msDefault) throws DLException {
			if (!s.readSetX(sKey)) return msDefault.copy();
			
			MemberSet ms = new MemberSet();
			// The count is taken after readSetX has opened the keyed set, and each element is read
			// against an all-empty default member.
			int c = s.size();
			for (int i=0; i<c; i++) {
				s.readSet(i);
				ms.addMulti(Member.read(s,new Member("","","")));
				s.endReadSet();
			}
			s.endReadSet();
			return ms;
		}
	}

	public static class Member
	{
		public String sHost;
		public String sDescription;
		public String sExternalHost;

		public Member(String sHost, String sDescription, String sExternalHost) {
			this.sHost = sHost;
			this.sDescription = sDescription;
			this.sExternalHost = sExternalHost;
		}
		public Member(Member m) {
			this.sHost = m.sHost;
			this.sDescription = m.sDescription;
			this.sExternalHost = m.sExternalHost;
		}
		public Member copy() {
			return new Member(this);
		}
		public static Member read(DataInputStream s) throws IOException {
			String sHost = s.readUTF();
			String sDescription = s.readUTF();
			String sExternalHost = s.readUTF();
			return new Member(sHost,sDescription,sExternalHost);
		}
		public void write(DataOutputStream s) throws IOException {
			// writeUTF throws NullPointerException on a null string, so all three fields must be
			// non-null before a binary write.
			s.writeUTF(sHost);
			s.writeUTF(sDescription);
			s.writeUTF(sExternalHost);
		}
		
		// XML accessors
		public void write(VSDataOutputStream s) {
			s.write("Host",sHost);
			s.write("Description",sDescription);
			s.write("External Host",sExternalHost);
		}
		
		public static Member read(VSDataInputStream s, Member mDefault) throws DLException {
			String sHost = s.read("Host",mDefault.sHost,true);
			String sDescription = s.read("Description",mDefault.sDescription);
			String sExternalHost = s.read("External Host",mDefault.sExternalHost,false);
			return new Member(sHost,sDescription,sExternalHost);
		}
	}
}
