/*
 * Starts the server in-process: main initializes NetworkMan, starts the controller, then runs
 * Server.main. Startup exceptions are printed and passed to Debug.fail.
 */
package server;

public class DebugController extends ServerController {
    private String[] saArgs;
    
    public static void main(String[] saArgs) {
        try {
            NetworkMan.init();
            DebugController sc = new DebugController(saArgs);
            sc.start(saArgs);
        }
        catch (Exception e) {
            e.printStackTrace();
            Debug.fail(e);
        }
    }

    public DebugController(String[] saArgs) {
        super(new ServerConfig());
        this.saArgs = saArgs;
    }
    
    public void start(String[] saArgs) {
        super.start();
        // The arguments stored by the constructor are used here, not the parameter.
        Server.main(this.saArgs);
    }

    /**
     * Server heartbeats are ignored.
     */
    public void handleServerHeartbeat() {}
}
