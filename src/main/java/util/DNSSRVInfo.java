package util;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import server.StringSet;

/**
 * Looks up DNS SRV records through the JNDI DNS provider and returns them ordered by priority,
 * then weight.
 */
@SuppressWarnings("deprecation")
public final class DNSSRVInfo implements Serializable
   {

      // DNS Record properties
      private static final String JNDI_DNS_CONTEXT_FACTORY = "com.sun.jndi.dns.DnsContextFactory";

      // DNS SRV Records
      private static final String DNS_ATTR_SRV = "SRV";

      // DNS URL
      private static final String DNS_URL = "dns://";

      // Array of attribute Ids
      private static final String[] ATTRIBUTE_IDS =
      { DNS_ATTR_SRV };

      /*
       * This method returns the set of server names found in the SRV records
       */
      @SuppressWarnings("unchecked")
	   public static StringSet getServerSet( String sSRVName, String sDNSIP ) throws Exception

         {

            // Only the target host names are kept; ports, weights and resolved addresses are left
            // out.
            StringSet ssServerSet = new StringSet();

            List<SRVRecord> alSRVRecords = getRecordSet( sSRVName, sDNSIP );
            for( SRVRecord srv : alSRVRecords )
               {
                  ssServerSet.add( srv.sServerName );
               }
            return ssServerSet;

         } // End of method - getServerSet

      @SuppressWarnings(
      { "unchecked", })
      public static List<SRVRecord> getRecordSet( String sSRVName, String sDNSIP ) throws Exception

         {

            List<SRVRecord> srvRecordList = new ArrayList<SRVRecord>();

            DirContext context = null;

            // With no DNS server IP the URL has no host part, leaving the choice of server to the
            // provider.
            String sDNSURL = DNS_URL;

            if ( !Util.isNullOrEmpty( sDNSIP ) )
               sDNSURL = DNS_URL + sDNSIP;

            // Get the SRV records
            try
               {

                  // Get property set
                  Properties properties = new Properties();

                  // Set property to use DNS factory
                  properties.setProperty( Context.INITIAL_CONTEXT_FACTORY, JNDI_DNS_CONTEXT_FACTORY );

                  // Provide URL for server
                  properties.setProperty( Context.PROVIDER_URL, sDNSURL );

                  // Get the Dir Context for the DNS - this will be used to get
                  // the SRV records
                  context = new InitialDirContext( properties );

                  // Get an array of the attributes required
                  Attributes recordAttributes = context.getAttributes( sSRVName, ATTRIBUTE_IDS );

                  // Closed as soon as the attributes are fetched; the finally block closes it
                  // again on every path, including when getAttributes throws, and only prints
                  // errors from that second close.
                  context.close();

                  // Get the SRV Attribute
                  Attribute srvAttr = recordAttributes.get( DNS_ATTR_SRV );

                  // If nothing in the SRV Attribute then fail
                  if ( srvAttr == null )
                     {
                        // A name with no SRV records fails instead of returning an empty list.
                        throw new Exception( "No records in SRV set" );
                     }
                  // Go through the SRV Attribute list and assemble the SRV records
                  NamingEnumeration<?> values = srvAttr.getAll();
                  while ( values.hasMore() )
                     {
                        // Get the next SRV record
                        Object value = values.next();
                        // Each value is text "priority weight port target", for example "10 5 5060
                        // srv1.". Building the record resolves the target, so one unresolvable
                        // host fails the whole call.
                        SRVRecord srv = new SRVRecord( String.valueOf( value ) );
                        // Put the record in the list
                        srvRecordList.add( srv );
                     }

                  values.close();

                  // compareTo puts lower priority first, and within one priority returns -1 only
                  // when this record's weight is lower.
                  Collections.sort( srvRecordList );

                  for( SRVRecord s : srvRecordList )
                     {
                        System.out.println( "Sorted DNS SRV record: " + s );
                     }
                  return srvRecordList;

               }
            finally
               {

                  if ( context != null )
                     {
                        try
                           {
                              context.close();
                           }
                         catch ( Exception e )
                           {
                              e.printStackTrace();

                           }
                     }
               }

         } // End of method - getRecordSet

      /**
       * Parsed form of one SRV value; ordering looks only at priority and weight.
       */
      public static class SRVRecord implements Comparable
         {
            final private int iPort;
            final private long iPriority;
            final private long iWeight;
            final private String sServerName;
            final private String sRecordString;
            final private String sIP;

            SRVRecord( String sRecordString ) throws IOException

               {
                  this.sRecordString = sRecordString;
                  StringTokenizer tokenizer = new StringTokenizer( sRecordString, " " );

                  // Missing tokens throw NoSuchElementException and non-numeric ones
                  // NumberFormatException; both propagate out of getRecordSet.
                  this.iPriority = Long.parseLong( tokenizer.nextToken() );
                  this.iWeight = Long.parseLong( tokenizer.nextToken() );
                  this.iPort = Integer.parseInt( tokenizer.nextToken() );
                  String sAddr = tokenizer.nextToken();
                  // The trailing dot of the fully qualified name is stripped before lookup and
                  // reporting, so "srv1." becomes "srv1".
                  if ( sAddr.endsWith( "." ) )
                     sServerName = sAddr.substring( 0, sAddr.length() - 1 );
                  else
                     sServerName = sAddr;

                  sIP = InetAddress.getByName( sServerName ).getHostAddress();
               }
            @Override
            public int compareTo( Object oComparableIPAddress )
               {
                  // Comparing with anything other than an SRVRecord throws ClassCastException.
                  SRVRecord srv = (SRVRecord)( oComparableIPAddress );

                  // Check to see if the priority for this record is lower

                  if ( iPriority < srv.iPriority )

                     return ( -1 );

                  // If they are the same then go by the weight

                  else if ( iPriority == srv.iPriority && iWeight < srv.iWeight )

                     return ( -1 );

                  // If the priority is higher then return the higher
                  else if ( iPriority > srv.iPriority )

                     return ( 1 );

                  // Otherwise treat the records as equal

                  return ( 0 );

               }

            @Override
            public String toString()

               {
                  return ( iPriority + " " + iWeight + " " + iPort + " " + sServerName + " " + sIP );
               }

         } // End of Class SRVRecord

   } // End of Class DNSSRVInfo
