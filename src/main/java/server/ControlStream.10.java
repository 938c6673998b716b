package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Console signal types, each tagged with its numeric code in the comment above it. Every subclass
 * has a static read(stream, session) that mirrors its write(), and a dispatch() that hands the
 * payload to the matching ConsoleStream handler. The codes are not in numeric order in this file,
 * so look one up by its code, not by its position.
 */
public abstract class ControlStream extends TCPSignalStream
{
	//
	// All the objects that can be read from a console stream
	//
	// 1
	public static class SetSystemInfo extends ConsoleSignal {
		private SystemInfo si;
		public SetSystemInfo(int iSession, SystemInfo si) {
			super(1/*SET_SYSTEM_INFO*/, iSession);
			this.si = si;
		}
		/**
		 * read() gets iSession as an argument, so it only consumes the payload that write() emits
		 * after super.write(). Every read/write pair here must stay in step field by field, or
		 * every later signal on the stream is misread.
		 */
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			SystemInfo si = SystemInfo.read(s);
			return new SetSystemInfo(iSession, si);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			si.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetSystemInfo(si);
		}
	}
	// 3
	public static class SetBadgeStatusSet extends ConsoleSignal {
		private BadgeStatusSet bss;
		public SetBadgeStatusSet(int iSession, BadgeStatusSet bss) {
			super(3/*SET_BADGE_STATUS_SET*/, iSession);
			this.bss = bss;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			BadgeStatusSet bss = BadgeStatusSet.read(s);
			return new SetBadgeStatusSet(iSession, bss);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			bss.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetBadgeStatusSet(bss);
		}
	}
	
	// 70
	public static class SetRecentCallInfoForUsers extends ConsoleSignal {
		private RecentCallInfoForUsers rcs;
		public SetRecentCallInfoForUsers(int iSession, RecentCallInfoForUsers rcs) {
			super(70/*SET_RECENT_CALL_INFO_FOR_USERS*/, iSession);
			this.rcs = rcs;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			RecentCallInfoForUsers rcs = RecentCallInfoForUsers.read(s);
			return new SetRecentCallInfoForUsers(iSession,rcs);
		}
		
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			rcs.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleRecentCallInfoForUsers(rcs);
		}
	}
	// 71
	public static class SetRecentVMInfoForUsers extends ConsoleSignal {
		private  VMessageSetForUsers vmi;
		public SetRecentVMInfoForUsers(int iSession, VMessageSetForUsers vmi) {
			super(71/*SET_RECENT_VOICE_MESSAGE_INFO_FOR_USERS*/, iSession);
			this.vmi = vmi;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			VMessageSetForUsers vmi = VMessageSetForUsers.read(s);
			return new SetRecentVMInfoForUsers(iSession,vmi);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			vmi.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleRecentVMInfoForUsers(vmi);
		}
	}
	// 4
	public static class SetLicenseInfo extends ConsoleSignal {
		private LicenseInfo li;
		public SetLicenseInfo(int iSession, LicenseInfo li) {
			super(4/*SET_LICENSE_INFO*/, iSession);
			this.li = li;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			LicenseInfo li = LicenseInfo.read(s);
			return new SetLicenseInfo(iSession, li);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			li.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetLicenseInfo(li);
		}
	}
	// 5
	public static class SetBackupFileInfo extends ConsoleSignal {
		private FileInfoSet fis;
		public SetBackupFileInfo(int iSession, FileInfoSet fis) {
			super(5/*SET_BACKUP_FILE_INFO*/, iSession);
			this.fis = fis;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			FileInfoSet fis = FileInfoSet.read(s);
			return new SetBackupFileInfo(iSession, fis);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			fis.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetBackupFileInfo(fis);
		}
	}
	
	// 72
	public static class SetSpeechPacks extends ConsoleSignal {
		private StringSet ssp;
		public SetSpeechPacks(int iSession, StringSet ssp) {
			super(72/*SET_SPEECH_PACKS*/, iSession);
			this.ssp = ssp;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssPacks = StringSet.read(s);
			return new SetSpeechPacks(iSession, ssPacks);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssp.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetSpeechPacks(ssp);
		}
	}
	// 6
	public static class ReportStatus extends ConsoleSignal {
		private String sTitle;
		private int iStatus;
		private String sStatus;
		private int iPercentDone;
		private String sError;
		public ReportStatus(int iSession, String sTitle, int iStatus, String sStatus, int iPercentDone, String sError) {
			super(6/*REPORT_STATUS*/, iSession);
			this.sTitle = sTitle;
			this.iStatus = iStatus;
			this.sStatus = sStatus;
			this.iPercentDone = iPercentDone;
			this.sError = sError;
		}
		/**
		 * Field order is title, status code, status text, percent done, error. Changing the order
		 * or type of any field has to be done in write() as well.
		 */
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			String sTitle = s.readUTF();
			int iStatus = s.readInt();
			String sStatus = s.readUTF();
			int iPercentDone = s.readInt();
			String sError = s.readUTF();
			return new ReportStatus(iSession, sTitle, iStatus, sStatus, iPercentDone, sError);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			s.writeUTF(sTitle);
			s.writeInt(iStatus);
			s.writeUTF(sStatus);
			s.writeInt(iPercentDone);
			s.writeUTF(sError);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleReportStatus(sTitle, iStatus, sStatus, iPercentDone, sError);
		}
	}
	// 7
	public static class SetGroupsWithManager extends ConsoleSignal {
		private StringSet ssGroups;
		public SetGroupsWithManager(int iSession, StringSet ssGroups) {
			super(7/*SET_GROUPS_WITH_MANAGER*/, iSession);
			this.ssGroups = ssGroups;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssGroups = StringSet.read(s);
			return new SetGroupsWithManager(iSession, ssGroups);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssGroups.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetGroupsWithManager(ssGroups);
		}
	}
	// 35
	public static class SetSubgroups extends ConsoleSignal {
		private StringSet ssGroups;
		public SetSubgroups(int iSession, StringSet ssGroups) {
			super(35/*SET_SUBGROUPS*/, iSession);
			this.ssGroups = ssGroups;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssGroups = StringSet.read(s);
			return new SetSubgroups(iSession, ssGroups);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssGroups.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetSubgroups(ssGroups);
		}
	}	
	// 8
	public static class SetGroupsWithMember extends ConsoleSignal {
		private StringSet ssGroups;
		public SetGroupsWithMember(int iSession, StringSet ssGroups) {
			super(8/*SET_GROUPS_WITH_MEMBER*/, iSession);
			this.ssGroups = ssGroups;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssGroups = StringSet.read(s);
			return new SetGroupsWithMember(iSession, ssGroups);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssGroups.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetGroupsWithMember(ssGroups);
		}
	}
	// 69
		public static class SetEntityNamesWithGenericIdentifier extends ConsoleSignal {
			LinkedHashMap<String, String> lhmNameIdentifier;
			public SetEntityNamesWithGenericIdentifier(int iSession, LinkedHashMap<String, String> lhmNameIdentifier) {
				super(69/*SET_ENTITY_NAMES_WITH_GENERIC_IDENTIFIER*/, iSession);
				this.lhmNameIdentifier = lhmNameIdentifier;
			}
			public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
				// LinkedHashMap keeps keys in the order they arrive, so dispatch sees the sender's
				// order. A repeated key overwrites the earlier value but keeps its first position,
				// so the map can end up smaller than cCount.
				LinkedHashMap<String, String> mIdentifiers = new LinkedHashMap<String, String>();
				// A zero or negative count skips the loop and yields an empty map, not an error.
				int cCount = s.readInt();
				for(int i=0;i<cCount;i++){
					String sKey=s.readUTF();
					String sValue=s.readUTF();
					mIdentifiers.put(sKey,sValue);
				}
				return new SetEntityNamesWithGenericIdentifier(iSession, mIdentifiers);
			}
			public void write(ProtocolDataOutputStream s) throws IOException {
				super.write(s);
				// The size goes first because read() loops on this count before it reads any
				// pairs.
				s.writeInt(lhmNameIdentifier.size());
				for(String sIdentifier: lhmNameIdentifier.keySet()){
					s.writeUTF(sIdentifier);
					// A null value is sent as "", so after a round trip the reader gets an empty
					// string where the sender had null.
					s.writeUTF(lhmNameIdentifier.get(sIdentifier)==null?"":lhmNameIdentifier.get(sIdentifier));
				}
			}
			public void dispatch(ConsoleStream cs) {
				cs.handleSetEntityNamesWithGenericIdentifierr(lhmNameIdentifier);
			}
		}
	// 9
	public static class SetPermissions extends ConsoleSignal {
		private long iPermissions;
		public SetPermissions(int iSession, long iPermissions) {
			super(9/*SET_PERMISSIONS*/, iSession);
			this.iPermissions = iPermissions;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			// Permissions are a 64-bit value. readLong here must stay paired with writeLong in
			// write().
			long iPermissions = s.readLong();
			return new SetPermissions(iSession, iPermissions);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			s.writeLong(iPermissions);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetPermissions(iPermissions);
		}
	}
	// 10
	public static class SetChatRoomUsers extends ConsoleSignal {
		private StringSet ssUsers;
		public SetChatRoomUsers(int iSession, StringSet ssUsers) {
			super(10/*SET_CHAT_ROOM_USERS*/, iSession);
			this.ssUsers = ssUsers;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssUsers = StringSet.read(s);
			return new SetChatRoomUsers(iSession, ssUsers);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssUsers.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetChatRoomUsers(ssUsers);
		}
	}
	// 11
	public static class SetExpandedUsers extends ConsoleSignal {
		private StringSet ssUsers;
		public SetExpandedUsers(int iSession, StringSet ssUsers) {
			super(11/*SET_EXPANDED_USERS*/, iSession);
			this.ssUsers = ssUsers;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssUsers = StringSet.read(s);
			return new SetExpandedUsers(iSession, ssUsers);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssUsers.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetExpandedUsers(ssUsers);
		}
	}
	// 12
	public static class UpdateNameInfo extends ConsoleSignal {
		private NameInfoDeltaSet nids;
		private int cDeltas;
		public UpdateNameInfo(int iSession, NameInfoDeltaSet nids, int cDeltas) {
			super(12/*UPDATE_NAME_INFO*/, iSession);
			this.nids = nids;
			this.cDeltas = cDeltas;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			// The delta set comes before the count on the wire. cDeltas is a separate field and is
			// not derived from nids.size().
			NameInfoDeltaSet nids = NameInfoDeltaSet.read(s);
			int cDeltas = s.readInt();
			return new UpdateNameInfo(iSession, nids, cDeltas);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			nids.write(s);
			s.writeInt(cDeltas);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleUpdateNameInfo(nids, cDeltas);
		}
		/**
		 * Returns false, so this signal reports itself as not loggable. toString() below still
		 * gives a short summary with the count and set size.
		 */
		public boolean isLoggable() {
			return false;
		}
		@Override
		public String toString() {
			// Prints only the number of entries in nids, not their contents.
			return super.toString()+" cDeltas="+cDeltas+" #nids="+nids.size();
		}
	}
	// 13
	public static class SetFreqDeptInfoSet extends ConsoleSignal {
		private FreqDeptInfoSet fdis;
		public SetFreqDeptInfoSet(int iSession, FreqDeptInfoSet fdis) {
			super(13/*SET_FREQ_DEPT_INFO_SET*/, iSession);
			this.fdis = fdis;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			FreqDeptInfoSet fdis = FreqDeptInfoSet.read(s);
			return new SetFreqDeptInfoSet(iSession, fdis);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			fdis.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetFreqDeptInfoSet(fdis);
		}
	}
	// 14
	public static class SetDepartments extends ConsoleSignal {
		private StringSet ssDepartments;
		public SetDepartments(int iSession, StringSet ssDepartments) {
			super(14/*SET_DEPARTMENTS*/, iSession);
			this.ssDepartments = ssDepartments;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssDepartments = StringSet.read(s);
			return new SetDepartments(iSession, ssDepartments);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssDepartments.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetDepartments(ssDepartments);
		}
	}

	// 15
	public static class SetCostCenters extends ConsoleSignal {
		private StringSet ssCostCenters;
		public SetCostCenters(int iSession, StringSet ssCostCenters) {
			super(15/*SET_COST_CENTERS*/, iSession);
			this.ssCostCenters = ssCostCenters;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssCostCenters = StringSet.read(s);
			return new SetCostCenters(iSession, ssCostCenters);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssCostCenters.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetCostCenters(ssCostCenters);
		}
	}
	
	
	// 16
	public static class SetLocaleInfo extends ConsoleSignal {
		private LocaleInfoSet lis;
		public SetLocaleInfo(int iSession, LocaleInfoSet lis) {
			super(16/*SET_LOCALE_INFO*/, iSession);
			this.lis = lis;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			LocaleInfoSet lis = LocaleInfoSet.read(s);
			return new SetLocaleInfo(iSession, lis);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			lis.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetLocaleInfo(lis);
		}
	}
	// 17
	public static class SetPersonaInfo extends ConsoleSignal {
		private PersonaInfoSet pis;
		public SetPersonaInfo(int iSession, PersonaInfoSet pis) {
			super(17/*SET_PERSONA_INFO*/, iSession);
			this.pis = pis;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			PersonaInfoSet pis = PersonaInfoSet.read(s);
			return new SetPersonaInfo(iSession, pis);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			pis.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetPersonaInfo(pis);
		}
	}
	// 18
	public static class SetRingTones extends ConsoleSignal {
		private StringSet ssRingTones;
		public SetRingTones(int iSession, StringSet ssRingTones) {
			super(18/*SET_RING_TONES*/, iSession);
			this.ssRingTones = ssRingTones;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssRingTones = StringSet.read(s);
			return new SetRingTones(iSession, ssRingTones);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssRingTones.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetRingTones(ssRingTones);
		}
	}
	// 19
	public static class SetVersionInfo extends ConsoleSignal {
		private VersionInfo vi;
		public SetVersionInfo(int iSession, VersionInfo vi) {
			super(19/*SET_VERSION_INFO*/, iSession);
			this.vi = vi;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			VersionInfo vi = VersionInfo.read(s);
			return new SetVersionInfo(iSession, vi);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			vi.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetVersionInfo(vi);
		}
	}
	
	// 20
	public static class SetGroupStatusOverview extends ConsoleSignal {
		private int[] iaStatus;
		public SetGroupStatusOverview(int iSession, int[] iaStatus) {
			super(20/*SET_GROUP_STATUS_OVERVIEW*/, iSession);
			this.iaStatus = iaStatus;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			// A negative count is rejected outright rather than read as an empty list.
			int c = s.readInt();
			if(c < 0)
				throw new IOException("Invalid status count: " + c);
			// The initial allocation is capped at 1024, so a large count does not reserve memory
			// before any data has arrived. For c=10 the array is exactly 10 and never grows.
			int[] iaStatus = new int[Math.min(c, 1024)];
			for(int i=0;i<c;i++) {
				// When the array fills, it doubles, but never past c. For c=3000 it goes from 1024
				// to 2048 (at i=1024), then to min(3000, 4096)=3000 (at i=2048). The final length
				// therefore always equals c.
				if(i == iaStatus.length)
					iaStatus = Arrays.copyOf(iaStatus, (int)Math.min((long)c, 2L*i));
				iaStatus[i] = s.readInt();
			}
			return new SetGroupStatusOverview(iSession, iaStatus);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			// write() sends the array length as the count. Because read() always ends with an
			// array of exactly c entries, the length survives a round trip unchanged.
			int c = iaStatus.length;
			s.writeInt(c);
			for(int i=0;i<c;i++)
				s.writeInt(iaStatus[i]);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetGroupStatusOverview(iaStatus);
		}
	}
	// 22
	public static class SetUserPermissions extends ConsoleSignal {
		private long iUserPermissions;
		public SetUserPermissions(int iSession, long iUserPermissions) {
			super(22/*SET_USER_PERMISSIONS*/, iSession);
			this.iUserPermissions = iUserPermissions;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			// Same 64-bit encoding as SetPermissions, but it carries the user permission value
			// under code 22.
			long iUserPermissions = s.readLong();
			return new SetUserPermissions(iSession, iUserPermissions);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			s.writeLong(iUserPermissions);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetUserPermissions(iUserPermissions);
		}
	}
	// 21
	public static class SetGroupStatus extends ConsoleSignal {
		private BadgeStatusSet bssGroup;
		public SetGroupStatus(int iSession, BadgeStatusSet bssGroup) {
			super(21/*SET_GROUP_STATUS*/, iSession);
			this.bssGroup = bssGroup;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			BadgeStatusSet bssGroup = BadgeStatusSet.read(s);
			return new SetGroupStatus(iSession, bssGroup);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			bssGroup.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetGroupStatus(bssGroup);
		}
	}
	
	// 23
	public static class SetClusterStatusAll extends ConsoleSignal {
		private ClusterStatusSet css;
		public SetClusterStatusAll(int iSession, ClusterStatusSet css) {
			super(23/*SET_CLUSTER_STATUS_ALL*/, iSession);
			this.css = css;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			ClusterStatusSet css = ClusterStatusSet.read(s);
			return new SetClusterStatusAll(iSession, css);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			css.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetClusterStatusAll(css);
		}
	}
	// 30
	public static class SetDeviceNames extends ConsoleSignal {
		private StringSet ssDevices;
		public SetDeviceNames(int iSession, StringSet ssDevices) {
			super(30/*SET_DEVICE_NAMES*/, iSession);
			this.ssDevices = ssDevices;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssDevices = StringSet.read(s);
			return new SetDeviceNames(iSession, ssDevices);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssDevices.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetDeviceNames(ssDevices);
		}
	}
	// 31
	public static class SetVSet extends ConsoleSignal {
		private VSet vs;
		public SetVSet(int iSession, VSet vs) {
			super(31/*SET_VSET*/, iSession);
			this.vs = vs;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			// VSet uses readVSet/writeVSet rather than read/write. Keep this pair matched with the
			// call in write() below.
			VSet vs = VSet.readVSet(s);
			return new SetVSet(iSession, vs);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			vs.writeVSet(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetVSet(vs);
		}
	}
	// 32
	public static class SetTelStatusSet extends ConsoleSignal {
		private TelStatusSet tss;
		public SetTelStatusSet(int iSession, TelStatusSet tss) {
			super(32/*SET_TEL_STATUS_SET*/, iSession);
			this.tss = tss;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			TelStatusSet tss = TelStatusSet.read(s);
			return new SetTelStatusSet(iSession, tss);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			tss.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetTelStatusSet(tss);
		}
	}

}
