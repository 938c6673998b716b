/*
 * Keeps an ordered, Vector-backed list of UserInfo entries, supports lookup by equality or by MAC
 * address, and reads and writes a count-prefixed binary form.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Vector;

public class UserInfoSet {
	private Vector vUserInfo;

	public UserInfoSet() {
		vUserInfo = new Vector();
	}
	
	/**
	 * Rejects an entry already present by equals; insert below adds without this check.
	 */
	public boolean add(UserInfo ui) {
		if (vUserInfo.contains(ui))
			return false;
		vUserInfo.addElement(ui);
		return true;
	}
	public void insert(UserInfo ui, int i) {
		vUserInfo.insertElementAt(ui, i);
	}
	public void remove(UserInfo ui) {
		vUserInfo.removeElement(ui);
	}
	public int indexOf(UserInfo ui) {
		return vUserInfo.indexOf(ui);
	}
	public boolean contains(UserInfo ui) {
		return vUserInfo.contains(ui);
	}

	public UserInfo elementAt(int i) {
		Debug.assertx(0 <= i && i < size());
		return (UserInfo) vUserInfo.elementAt(i);
	}
	public int size() {
		return vUserInfo.size();
	}
	/**
	 * Scans in order and returns the first index whose MAC equals ma, or -1 if none does.
	 */
	public int find(MACAddr ma) {
		int c = size();
		for (int i = 0; i < c; i++)
			if (elementAt(i).getMACAddr().equals(ma))
				return i;
		return -1;
	}
	
	public void write(ProtocolDataOutputStream s) throws IOException {
		s.writeInt(size());
		for (int i = 0; i < size(); i++) 
			elementAt(i).write(s);
	}
	/**
	 * Entries go through add, so a repeated entry in the stream is dropped and size can end up
	 * below the count read.
	 */
	public static UserInfoSet read(ProtocolDataInputStream s) throws IOException {
		UserInfoSet uis = new UserInfoSet();
		int c = s.readInt();
		for (int i = 0; i < c; i++)
			uis.add(UserInfo.read(s));
		return uis;
	}
	
}
