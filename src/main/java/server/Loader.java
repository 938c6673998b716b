/*
 * Base for loaders that read streamed entity data, with a factory that picks a concrete loader
 * from an entity type number. The default load, update, create, remove and unload operations all
 * call `Debug.fail`, so each subclass overrides only the operations it supports. Progress goes to
 * the log, and also to the server stream when the session number is non-zero. Error texts collect
 * in `sbError`, and `reportDone` chooses the final status code from whether any were collected.
 */
package server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 Receives streamed entity data and loads it into the system.
 */

public abstract class Loader
{
   private static final Logger log = LoggerFactory.getLogger(Loader.class);
   protected Server s;
   protected StringBuffer sbError;
   protected int iSession;   // non-zero => this session is client-controlled.

   public static final int loAdd = 0;
   public static final int loRemove = 1;
   public static final int loUpdate = 2;
   public static final int loUpdateOrAdd = 3;
   /**
    * Indexed by the `lo` constants above; `getLoadOpString` does no range check, so a value
    * outside 0 to 3 throws `ArrayIndexOutOfBoundsException`.
    */
   public static final String saLoadOps[] = { "Import", "Delete", "Update", "Update or Import" };

   public static String getLoadOpString( int iLoadOp )
   {
      return saLoadOps[iLoadOp];
   }

   public Loader( Server s, int iSession, StringBuffer sbError )
   {
      this.s = s;
      this.iSession = iSession;
      // A null buffer is replaced so that `reportError` and `reportDone` can always append to it
      // and read it.
      this.sbError = sbError==null ? new StringBuffer() : sbError;
   }

   public static Loader getLoader( Server s, int iSession, String sName )
   {
      return getLoader( s, iSession, Entity.getType( sName ) );
   }

   public static Loader getLoader( Server s, int iSession, int iEntityType )
   {
      // Maps type codes 0 to 5 to loaders; any other code hits `Debug.fail` and returns null.
      switch ( iEntityType )
      {
         case 0:
            return new SystemLoader( s, iSession );
         case 1:
            return new SiteLoader( s, iSession );
         case 2:
            return new GroupLoader( s, iSession );
         case 3:
            return new UserLoader( s, iSession );
         case 4:
            return new LocationLoader( s, iSession );
         case 5:
            return new DeviceLoader( s, iSession );
         default:
            Debug.fail();
            return null;
      }
   }

   protected boolean checkEntityExists( String sName )
   {
      if ( Entity.getEntity( s, sName ) != null )
         return true;
      // Each unknown name is both reported and appended to `sbError`, which later makes
      // `reportDone` use the error status.
      reportError( Text.get( "T.Checking for unrecognized entities..." ),
                   Text.format( "T.Ignoring reference to unrecognized entity with internal name %1", sName ), 0 );
      return false;
   }

   protected String getExtName( String sName )
   {
      Entity e = Entity.getEntity( s, sName );
      // Precondition: the entity must exist, otherwise the assertion fails before `getExtName` is
      // called.
      Debug.assertx( e != null );
      return e.getExtName();
   }

   public void load( VSDataInputStream dis, String sKey ) throws DLException
   {
      Debug.fail();
   }

   public EntityData load( VSDataInputStream dis ) throws DLException
   {
      Debug.fail();
      return null;
   }

   public EntityData update( VSDataInputStream dis ) throws DLException
   {
      Debug.fail();
      return null;
   }

   public EntityData create( EntityData ed ) throws DLException
   {
      Debug.fail();
      return null;
   }

   public EntityData update( EntityData edNew, EntityData edBase ) throws DLException
   {
      Debug.fail();
      return null;
   }

   public void remove( String sName ) throws DLException
   {
      Debug.fail();
   }

   public void unload( VSDataOutputStream dos, String sKey, Q.Event evDone )
   {
      Debug.fail();
   }

   /***
    Removes dangling references. Can be overridden by specific loaders.
   */
   public void trimRemoved()
   {
      // Nothing to do.
   }

   protected int trimRemoved( StringSet ssNames )
   {
      int cTrimmed = 0;
      // The loop walks from the end so removing index `i` never shifts entries not yet visited.
      // For names `[a,b,c]` with `b` unknown: `i`=2 keeps `c`, `i`=1 removes `b`, `i`=0 keeps `a`,
      // and the method returns 1.
      int i = ssNames.size();
      while ( i-- > 0 )
      {
         if ( ! checkEntityExists( ssNames.elementAt( i ) ) )
         {
            ssNames.remove( ssNames.elementAt( i ) );
            cTrimmed++;
         }
      }

      return cTrimmed;
   }

   public void reportStatus( String sTitle, String sStatus, int iPercentDone )
   {
      reportStatus( sTitle, 0, sStatus, iPercentDone, "" );
   }

   public void reportStatus( String sTitle, int iStatus, String sStatus, int iPercentDone, String sError )
   {
      log( sStatus );
      // With session 0 the status is only logged and nothing is sent to the client.
      if ( iSession != 0 )
         s.getServerStream().reportStatus( iSession, sTitle, iStatus, sStatus, iPercentDone, sError );
   }

   public void reportError( String sTitle, String sStatus, int iPercentDone )
   {
      reportStatus( sTitle, sStatus, iPercentDone );
      sbError.append( sStatus );
      sbError.append( "\n" );
   }

   public void reportDone( String sTitle, String sStatus )
   {
      String sError = sbError.toString();

      // Status 1 with an empty error text means a clean finish; status 2 carries the collected
      // errors. Both report 100 percent.
      if ( sError.equals( "" ) )
         reportStatus( sTitle, 1, sStatus, 100, "" );
      else
         reportStatus( sTitle, 2, sStatus, 100, sError );
   }

   protected void log( String s )
   {
      log.info( "DataLoader: " + s );
   }

	/**
	 * The `error` overloads never return normally; each one throws a `DLException` carrying the
	 * message, plus a result code or line number where given.
	 */
	protected void error( String s, int iResultCode ) throws DLException
	{
		throw new DLException( s, iResultCode );
	}

   protected void error( String s ) throws DLException
   {
      throw new DLException( s );
   }

	protected void error( int iLine, String s ) throws DLException
	{
		throw new DLException( iLine, s );
	}
}
