/*
 * Holds one shared instance, made by init, which must run before writeJITFile. Writing runs the
 * base grammar writer and returns the URI for "User".
 */
package server;

class UserNameGrammar extends SingleNameGrammar {

  private static UserNameGrammar g;
  
  public static void init() {
    g = new UserNameGrammar();
  }

  public UserNameGrammar() {
    super("username");
  }

  public static String writeJITFile(Party p, User u, StringSet ssSites) {
    return g.write(p, u, ssSites);
  }

  @Override
  protected String write(Party p, User u, StringSet ssSites) {
    super.write(p, u, ssSites);
    return getURI("User");
  }

}
