package server;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects more than one active node in a cluster. It periodically probes the members it has no
 * sync session with and notifies any that are active and started. On receiving such a
 * notification, the node that started later, or is empty, shuts itself down.
 */
public class SplitBrainMan {

  private static final Logger log = LoggerFactory.getLogger(SplitBrainMan.class);

  private Server s;
  private ClusterMan clm;

  private long iStartTime;

  private long iFirstCheckMillis;
  private long iCheckIntervalMillis;

  private static final long iDefaultFirstCheckTimeMillis = 30000;  //30 sec
  private static final long iDefaultCheckIntervalMillis = 30000;  //30 sec
  private static final long iConnectTimeoutMillis = 1000;
  private static final long iResponseTimeoutMillis = 1000;

  public SplitBrainMan( Server s, ClusterMan clm )
  {
    this.s = s;
    this.clm = clm;

    iFirstCheckMillis = s.getConfig().getFirstSplitBrainCheckTimeMillis( iDefaultFirstCheckTimeMillis );
    iCheckIntervalMillis = s.getConfig().getSplitBrainCheckIntervalMillis( iDefaultCheckIntervalMillis );
  }

  public void start()
  {
    // This time is the tie-break compared with the peer's start time in handleSplitBrain.
    iStartTime = System.currentTimeMillis();

    //-1 means never check
    if ( iFirstCheckMillis != -1 )
    {
      class SplitBrainCheckEvent extends Q.Event
      {
        @Override
        public void log() { }
        @Override
        public boolean isLogLongDispatchTime() { return false; }

        @Override
        public void dispatch()
        {
          //If clm is empty, we don't need to check
          if ( !clm.isEmpty() )
          {
            check();
          }
          // Reposts itself on every dispatch, so checking continues at each interval even while
          // the cluster list is empty.
          s.post( iCheckIntervalMillis, this );
        }
      }

      s.post( iFirstCheckMillis, new SplitBrainCheckEvent() );
    }
  }

 /**
  * Handle notification from a cluster member about a Split Brain Situation.
  */
  public void handleSplitBrain( String sHost, long iStartTime )
  {
    if ( !NetworkMan.contains( clm.getClusterMembers(), sHost ) )
    {
      //The notifying host isn't in our cluster list.  Ignore
      log.info( "Received split brain notification from host [" + sHost + "] not in cluster list.  Ignoring" );
      return;
    }

    if ( s.isExiting() )
    {
      log.info( "Received split brain notification from host [" + sHost + "] while this host is exiting.  Ignoring" );
      return;
    }

    log.info( "Received split brain notification from host [" + sHost + "] that started active mode at: " +
                new Date( iStartTime ) + ". This host started at " + new Date( this.iStartTime ) );

    // An equal start time counts as the remote node starting later. An empty node shuts down even
    // if it started first.
    if ( iStartTime >= this.iStartTime && !isEmpty() )
    {
      //The remote host started later (or at the same time) and this host is not empty,
      //so drop the currently active sync session with sHost.
      s.getClusterMan().removeSyncSession( sHost );
    }
    else
    {
      //This host started later or is empty.  Shut down.
      String sWarningFormat = "T.WARNING: Your Syvario Server cluster had multiple active nodes. " +
          "The server that was active the longest [%1] (or is non-empty) is still active.  " +
          "The other [%2] has automatically reverted to standby mode";
      String sWarning = Text.format( sWarningFormat, sHost, NetworkMan.getHostName() );
      log.warn( sWarning );
      //Save the last-known cluster list
      s.getSystemInfoMan().setClusterMembers( s.getClusterMan().getClusterMembers() );
      s.getMailMan().sendAlert( sWarning );
      s.shutDown( "Split Brain", Server.ecFastRestart, Server.rcSplitBrain );
    }
  }

  /**
   * Check for a split brain condition.  This check is done on a regular base
   * when there is at least one cluster member defined.
   */
  private void check()
  {
    StringSet ssSync = clm.getSyncSessionHosts();
    // Members we already have a sync session with are not probed.
    StringSet ssHosts = NetworkMan.difference( clm.getClusterMembers(), ssSync );

    for ( int i = 0; i < ssHosts.size(); i++ )
    {
      String sHost = ssHosts.elementAt( i );
      if ( !NetworkMan.isThisHost( sHost ) )
      {
        check( sHost );
      }
    }
  }

  /**
   * Check the status of the given host and if it is active and started,
   * notify it of a Split Brain situation.
   */
  private void check( String sHost )
  {
    // Guards direct callers; the loop in check() already skips this host.
    if ( NetworkMan.isThisHost( sHost ) )
    {
      return;
    }

    // The one-second connect and response timeouts keep a probe of an unreachable host short.
    ClusterStream cs = new ClusterStream( sHost, "SplitBrain", iConnectTimeoutMillis, iResponseTimeoutMillis );
    ErrorInfo ei = new ErrorInfo();

    if ( cs.startSession( ei ) )
    {
      if ( !cs.login() )
      {
        log.info( "SplitBrain check.  Could not login to cluster host [" +
            sHost + "]: " + cs.getErrorMessage() );
      }
      else if ( cs.getClusterMode() != ClusterMan.cmMaster )
      {
        //else if remote system is not active, we don't care.
        log.info( "SplitBrain check.  Cluster host [" +
            sHost + "] is not active." );
      }
      else if ( cs.getServerState() != 2 )
      {
        //else if remote system is not started, we don't care.
        log.info( "SplitBrain check.  Cluster host [" +
            sHost + "] is not started." );
      }
      else
      {
        //else we have a valid active and started host.
        log.info( "SplitBrain check.  Cluster host is [" + sHost + "]" );
        cs.splitBrain( NetworkMan.getHostName(), iStartTime );
      }
    }
    else
    {
      log.info( "SplitBrain check.  Could not connect to cluster host [" + sHost + "]" );
    }

    // Runs on every path, including after a failed connection.
    cs.disconnect();
  }

  /**
   * Empty means at most one site, no users, at most two groups and no locations.
   */
  private boolean isEmpty()
  {
    if ( s.getSiteMan().getCountSites() > 1 )
    {
      return false;
    }

    if ( s.getUserMan().getCountAllUsers() > 0 )
    {
      return false;
    }

    if ( s.getGroupMan().getCountGroups() > 2 )
    {
      return false;
    }

    if ( s.getLocationMan().getCountLocations() > 0 )
    {
      return false;
    }

    return true;
  }
}
