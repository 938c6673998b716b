/*
 * Bundles one user's profile with sets of voice messages, text messages, voice reminders,
 * enrollments and department names, and moves the bundle over two stream formats. The binary path
 * (write/read with protocol streams) sends the parts in a fixed order and adds reminders only when
 * the peer is compatible with V6. The labelled path (write/read with VS streams) emits named
 * sections and, when reading, falls back section by section to a default UserData. Every
 * constructor funnels into the seven-argument one, which fills each part not given with an empty
 * set and the profile with UserInfo.uiNull.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

public class UserData extends EntityData {
    public UserInfo ui;
    public VMessageSet vms;
    public TMessageSet tms;
    public VReminderSet vrs;
    public EnrollmentSet es;
    public StringSet ssDepartments;

    /**
     * Starts from the server's system-wide default user info, with an empty name and empty sets.
     */
    public UserData(Server s) { this(s.getSystemInfo().getDefaultUserInfo()); }
    public UserData(UserInfo ui) { this("", ui); }
    public UserData(String sName, UserInfo ui) {
        this(sName, ui, new VMessageSet(), new TMessageSet(), new VReminderSet(), new EnrollmentSet(), new StringSet());
    }
    /**
     * Reminders are not taken here, so an empty VReminderSet is supplied.
     */
    public UserData(String sName, UserInfo ui, 
            VMessageSet vms, TMessageSet tms, EnrollmentSet es, StringSet ssDepartments) {
        this(sName, ui, vms, tms, new VReminderSet(), es, ssDepartments);
    }
    public UserData(String sName, UserInfo ui, VMessageSet vms, TMessageSet tms, VReminderSet vrs, EnrollmentSet es, StringSet ssDepartments) {
        super(3, sName);
        this.ui = ui;
        this.vms = vms;
        this.tms = tms;
        this.vrs = vrs;
        this.es = es;
        this.ssDepartments = ssDepartments;
    }
    /**
     * Each single-set constructor keeps the given set and fills the rest with empty sets and
     * UserInfo.uiNull, so no field is left null.
     */
    public UserData(String sName, VMessageSet vms) {
        this(sName, UserInfo.uiNull, vms, new TMessageSet(), new VReminderSet(), new EnrollmentSet(), new StringSet());
    }
    public UserData(String sName, TMessageSet tms) {
        this(sName, UserInfo.uiNull, new VMessageSet(), tms, new EnrollmentSet(), new StringSet());
    }
    public UserData(String sName, VReminderSet vrs) {
        this(sName, UserInfo.uiNull, new VMessageSet(), new TMessageSet(), vrs, new EnrollmentSet(), new StringSet());
    }
	public UserData(String sName, EnrollmentSet es) {
	    this(sName, UserInfo.uiNull, new VMessageSet(), new TMessageSet(), new VReminderSet(), es, new StringSet());
	}
    public UserData() {
        this("", UserInfo.uiNull, new VMessageSet(), new TMessageSet(), new VReminderSet(), new EnrollmentSet(), new StringSet());
    }
    
    /**
     * The order must match read: info, voice, text, enrollments, departments, then reminders last
     * so a peer older than V6 never meets them. read does not consume what super.write emits; it
     * gets the name as a parameter, so its caller must read that part first.
     */
    public void write(ProtocolDataOutputStream s) throws IOException {
    	super.write(s);
    	ui.write(s);
        vms.write(s);
        tms.write(s);
        es.write(s);
        ssDepartments.write(s);
        // read runs the same V6 test, so writer and reader agree on whether the reminder block is
        // present.
        if (s.peerCompatibility(ControlStream.V6))
        	vrs.write(s);
    }
    
    public void writeUserInfo(VSDataOutputStream s) {
        ui.write(s);
    }
    /**
     * Each label string in these writers is the same one the matching read helper below passes,
     * which keeps sections paired by name.
     */
    public void writeVMessages(VSDataOutputStream s) {
        vms.write(s, "Voice Messages");
    }
    public void writeTMessages(VSDataOutputStream s) {
        tms.write(s, "Text Messages");
    }
    public void writeVReminders(VSDataOutputStream s) {
        vrs.write(s, "Voice Reminders");
    }
    public void writeEnrollments(VSDataOutputStream s) {
    	es.write(s, "Enrollments");
    }
    public void writeDepartments(VSDataOutputStream s) {
    	s.writeEntityNames("Departments", ssDepartments);
    }

    /**
     * Mirrors the binary write field for field. When the peer is older than V6 no reminders are on
     * the stream, and an empty set is kept instead.
     */
    public static UserData read(ProtocolDataInputStream s, String sName) throws IOException {
        UserInfo ui = UserInfo.read(s);
        VMessageSet vms = VMessageSet.read(s);
        TMessageSet tms = TMessageSet.read(s);
        EnrollmentSet es = EnrollmentSet.read(s);
    	StringSet ssDepartments = StringSet.read(s);
    	VReminderSet vrs = new VReminderSet();
    	if (s.peerCompatibility(ControlStream.V6))
    		vrs = VReminderSet.read(s);
        return new UserData(sName, ui, vms, tms, vrs, es, ssDepartments);
    }
    
    /**
     * Sections go out in the same order that read(VSDataInputStream, UserData) takes them. Unlike
     * the binary form, reminders are always written here.
     */
    public void write(VSDataOutputStream s) {
    	s.writeEntityName("Internal Name", sName);
    	writeUserInfo(s);
        writeVMessages(s);
        writeTMessages(s);
        writeEnrollments(s);
        writeDepartments(s);
        writeVReminders(s);
    }
    /**
     * Each section falls back to the matching field of udDefault, and the name read first is
     * passed on to each set reader. A failure surfaces as DLException.
     */
    public static UserData read(VSDataInputStream s, UserData udDefault) throws DLException {
        String sName = s.readUserName("Internal Name", udDefault.sName, false);
        UserInfo ui = readUserInfo(s, udDefault);
        VMessageSet vms = readVMessages(s, sName, udDefault);
        TMessageSet tms = readTMessages(s, sName, udDefault);
        EnrollmentSet es = readEnrollments(s, sName, udDefault);
    	StringSet ssDepartments = readDepartments(s, udDefault);
    	VReminderSet vrs = readVReminders(s,sName,udDefault);
        return new UserData(sName, ui, vms, tms, vrs, es, ssDepartments);
    }
    public static UserInfo readUserInfo(VSDataInputStream s, UserData udDefault) throws DLException {
        return UserInfo.read(s, udDefault.ui);
    }
    public static VMessageSet readVMessages(VSDataInputStream s, String sName, UserData udDefault) throws DLException {
        return VMessageSet.read(s, "Voice Messages", sName, udDefault.vms);
    }
    public static TMessageSet readTMessages(VSDataInputStream s, String sName, UserData udDefault) throws DLException {
        return TMessageSet.read(s, "Text Messages", sName, udDefault.tms);
    }
    public static VReminderSet readVReminders(VSDataInputStream s, String sName, UserData udDefault) throws DLException {
        return VReminderSet.read(s, "Voice Reminders", sName, udDefault.vrs);
    }
    public static EnrollmentSet readEnrollments(VSDataInputStream s, String sName, UserData udDefault) throws DLException {
        return EnrollmentSet.read(s, "Enrollments", sName, udDefault.es);
    }
    /**
     * Departments go through the stream's own name reader rather than a set class, matching
     * writeEntityNames on output.
     */
    public static StringSet readDepartments(VSDataInputStream s, UserData udDefault) throws DLException {
        return s.readDepartmentNames("Departments", udDefault.ssDepartments);
    }
}
