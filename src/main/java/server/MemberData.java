/*
 * Pairs a group name with a member name read from an import stream. read fetches both through
 * VSDataImportStream's name readers, passing mdDefault's fields as the defaults, and returns a new
 * pair.
 */
package server;

/**
 * One group membership as a member load file gives it: the group and the member's name.
 */
public class MemberData {
  public String sGroupName;
  public String sMemberName;

  public MemberData(String sGroupName, String sMemberName) {
    this.sGroupName = sGroupName;
    this.sMemberName = sMemberName;
  }

  /**
   * Keys as the member CSV reader names them: "Group" and "Member".
   */
  public static MemberData read(VSDataImportStream s, MemberData mdDefault) throws DLException {
    String sGroupName = s.readGroupName("Group", mdDefault.sGroupName, true);
    String sMemberName = s.readMemberName("Member", mdDefault.sMemberName, true);
    return new MemberData(sGroupName, sMemberName);
  }
}
