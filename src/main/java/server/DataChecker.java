package server;

public abstract class DataChecker {
	
    /*
     * check() does checking and when it is done the next checker is picked using iCheck.
     * When there are no more checkers left then we sort the warnings and return to the caller.
     */
    public static final int dcName = 1;
    public static final int dcPhone = 2;
    public static final int dcGroup = 4;
    public static final int dcDepartment = 8;

    /**
     * The order must match the bit positions of the dc constants and the cases in getChecker: bit
     * i selects entry i.
     */
    private static final String[] saCheckerNames = new String[] {
        "Name Checker",
        "PhoneNo Checker",
        "Group Checker",
        "Department Checker"
    };

    /**
     * @param s Server
     * @param iCheckMask checker mask, saCheckerNames[] contains names of checkers
     */ 
    public static void check(int iSession, Server s, int iCheckMask) {
        // Checking runs later, when the server queue dispatches the event, not inside this call.
        s.post(new CheckNextEvent(iSession, s, iCheckMask));
    }

    abstract void check();

    private static class CheckNextEvent extends Q.Event {
        private int iSession;
        private Server s;
        private int iCheckMask;
        private WarningSet ws;
        private int iCheck;

        public CheckNextEvent(int iSession, Server s, int iCheckMask) {
            this.iSession = iSession;
            this.s = s;
            ws = new WarningSet();
            this.iCheckMask = iCheckMask;
            iCheck = 0;
        }

        public void log() {}

        /**
         * Runs at most one checker per dispatch. iCheck is advanced before check(), and the
         * checker is given this event, so dispatching the same event again resumes at the next set
         * bit. Mask 5 (dcName | dcGroup) runs the name checker and then the group checker. Mask 0
         * sends empty warnings and the ack at once. Bits above 8 are ignored.
         */
        public void dispatch() {
            while (iCheck < saCheckerNames.length)
                if ((iCheckMask & (1 << iCheck)) != 0) {
                    getChecker(iCheck++).check();
                    return;
                } else
                    iCheck++;
            WarningSet wsSorted = ws.sortBySeverity();
            ServerStream ss = s.getServerStream();
            ss.sendSignal(new ControlStream.SetWarnings(iSession, wsSorted));
            ss.sendAck(iSession, 0);
        }

        private DataChecker getChecker(int i) {
            switch (i) {
                case 0:
                    return new NameChecker(s, ws, this);
                case 1:
                    return new PhoneChecker(s, ws, this);
                case 2:
                    return new GroupChecker(s, ws, this);
                case 3:
                    return new DepartmentChecker(s, ws, this);
                default: {
                    // Not reachable from dispatch, which only passes indexes below
                    // saCheckerNames.length.
                    Debug.fail();
                    return null;
                }
            }
            
        }
    }
}
