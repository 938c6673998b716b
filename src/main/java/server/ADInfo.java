/*
 * Holds the list of AD connection configurations and moves it to and from two stream formats: a
 * positional binary form on DataInputStream/DataOutputStream and a keyed set form on
 * VSDataInputStream/VSDataOutputStream. ADInfo wraps one ConfigSet, a Vector of Config entries
 * that refuses a second entry whose name matches an existing one, ignoring case. Each read mirrors
 * its write field for field. The keyed readers fall back to copies of caller-supplied defaults
 * when a key is missing. Config also expands its comma-separated server address lists into one
 * single-server Config per address.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import util.Util;

public class ADInfo
{
	/**
	 * These are the defaults used by the no-argument and ten-argument Config constructors. Because
	 * SSL is on by default, getDefaultPort yields 636 rather than 389.
	 */
	static int cDefaultSSLPort = 636;
	static int cDefaultPort = 389;
	static boolean bDefaultSSLEnabled = true;
	/**
	 * New configs start neither enabled nor activated unless a constructor is given explicit
	 * flags.
	 */
	static boolean bDefaultEnabled = false;
	static boolean bDefaultActivated = false;

	/**
	 * This is the only list of configurations. Copying an ADInfo deep-copies it, and reading one
	 * replaces it.
	 */
	public ConfigSet cs;

	public ADInfo()
	{
		cs = new ConfigSet();
	}
	
	public ADInfo(ADInfo adi)
	{
		// This is a deep copy: ConfigSet's copy constructor copies each Config, so edits to the
		// copy leave adi untouched.
		cs = new ConfigSet(adi.cs);
	}

	public ADInfo copy()
	{
		return new ADInfo(this);
	}

	public void write(DataOutputStream s) throws IOException
	{
		// The binary layout is an int count followed by each Config's twelve fields, as written by
		// ConfigSet.write.
		cs.write(s);
	}

	public static ADInfo read(DataInputStream s) throws IOException
	{
		ADInfo adi = new ADInfo();
		adi.cs = ConfigSet.read(s);

		return(adi);
	}

	public void write(VSDataOutputStream s, String sKey)
	{
		// The set is written under sKey, with the configurations nested in a subset keyed "AD
		// Configurations". read(VSDataInputStream, ...) expects exactly this nesting.
		s.writeSet(sKey);

		cs.write(s, "AD Configurations");

		s.endWriteSet();
	}

	public static ADInfo read(VSDataInputStream s, String sKey, ADInfo adiDefault) throws DLException
	{
		if (!s.readSet(sKey))
		{
			// When sKey is absent, the whole default is returned as a deep copy, so the caller can
			// change the result without touching adiDefault.
			return(adiDefault.copy());
		}

		ADInfo adi = new ADInfo();

		// adiDefault.cs is used only when the inner "AD Configurations" key is missing. Defaults
		// for each entry come from a fresh Config instead.
		adi.cs = ConfigSet.read(s, "AD Configurations", adiDefault.cs);

		s.endReadSet();

		return(adi);
	}

	public static int getDefaultPort()
	{
		// With bDefaultSSLEnabled true, this returns cDefaultSSLPort, which is 636.
		return(bDefaultSSLEnabled ? cDefaultSSLPort : cDefaultPort);
	}

	public Config getConfig(String sConfigName)
	{
		// The lookup ignores case, so "Main" finds an entry named "MAIN". It returns null when
		// nothing matches.
		return(cs.find(sConfigName));
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof ADInfo))
		{
			return(false);
		}
		
		ADInfo adi = (ADInfo)o;
		
		if (this == o)
			return(true);
		
		// Two ADInfo objects are equal when their sets have the same size and their entries match
		// pairwise in the same order.
		if (cs.size() != adi.cs.size())
			return(false);
		
		for (int i = 0; i < cs.size(); ++i)
		{
			// elementAt returns Config, so this call binds to the overload equals(Config), which
			// compares every field. It does not use the name-only equals(Object).
			if (!cs.elementAt(i).equals(adi.cs.elementAt(i)))
				return(false);
		}
		
		return(true);
	}
	
	@Override
	public int hashCode()
	{
		// Every instance hashes to 42. With assertions enabled, the call throws AssertionError
		// first.
		assert false : "hashCode not designed";
		return(42);
	}
	
	public ConfigSet getEnabledList()
	{
		// The result holds copies of the configs whose bActivated flag is set. bEnabled is not
		// consulted.
		ConfigSet csNew = new ConfigSet();

		for (Config config : cs)
		{
			if (config.bActivated)
			{
				csNew.add(config.copy());
			}
		}

		return(csNew);
	}

	/**
	 * A ConfigSet is a Vector of Config. Its contains and indexOf go through
	 * Config.equals(Object), so names are compared ignoring case.
	 */
	public static class ConfigSet extends Vector<Config>
	{
		public ConfigSet()
		{
			super();
		}

		public ConfigSet(ConfigSet cs)
		{
			super();
			for(int i = 0; i  < cs.size(); ++i)
			{
				// Each entry is copied, and the copies go through the overridden add, which
				// applies the duplicate-name rule again.
				this.add(cs.elementAt(i).copy());
			}
		}

		public ConfigSet copy()
		{
			return(new ConfigSet(this));
		}

		public StringSet getNames()
		{
			StringSet ssNames = new StringSet();

			for(int i = 0; i < size(); ++i)
			{
				ssNames.add(( elementAt(i)).sName);
			}

			return(ssNames);
		}

		public Config find(String sName)
		{
			for(int i = 0; i < size(); ++i)
			{
				if (( elementAt(i)).sName.equalsIgnoreCase(sName))
				{
					return( elementAt(i));
				}
			}
			
			return(null);
		}
		
		@Override
		public boolean add(Config c)
		{
			// A config whose name matches an existing one, ignoring case, is dropped and false is
			// returned. For example, adding "dc1" when "DC1" is present returns false.
			if (contains(c))
			{
				return(false);
			}
			super.add(c);
			return(true);
		}

		public boolean exists(Config c, int index)
		{
			// Returns true only when an entry with c's name sits at some position other than
			// index. An entry that keeps its own name in its own slot is not a clash. indexOf
			// returns the first match, or -1 if there is none.
			int cIndex = this.indexOf(c);

			if (cIndex != index && cIndex != -1)
			{
				return(true);
			}
			return(false);
		}

		public boolean edit(Config c, int cIndex)
		{
			// The slot is replaced only if no other slot holds the same name. For example, edit(c,
			// 2) where c has entry 0's name returns false and changes nothing. An index outside
			// the Vector makes setElementAt throw ArrayIndexOutOfBoundsException.
			if (!exists(c, cIndex))
			{
				super.setElementAt(c, cIndex);
				return(true);
			}
			return(false);
		}

		public void write(DataOutputStream s) throws IOException
		{
			// The count is written first so that read knows how many configs follow.
			s.writeInt(size());

			for(int i = 0; i < size(); ++i)
			{
				elementAt(i).write(s);
			}
		}

		public static ConfigSet read(DataInputStream s) throws IOException
		{
			ConfigSet cs = new ConfigSet();

			int c = s.readInt();

			for(int i = 0; i < c; ++i)
			{
				// Entries go through the overridden add, so if the stream holds two names that are
				// equal ignoring case, only the first one is kept.
				cs.add(Config.read(s));
			}
			
			return(cs);
		}

		public void write(VSDataOutputStream s, String sKey)
		{
			// Opens a keyed set holding one unnamed subset per config, in list order.
			s.writeSetX(sKey);

			for(int i = 0; i < size(); ++i)
			{
				s.writeSet();
				elementAt(i).write(s);
				s.endWriteSet();
			}

			s.endWriteSet();
		}

		public static ConfigSet read(VSDataInputStream s, String sKey, ConfigSet csDefault)
			throws DLException
		{
			if (!s.readSetX(sKey))
			{
				// When the key is missing, a deep copy of csDefault is returned.
				return(csDefault.copy());
			}

			ConfigSet cs = new ConfigSet();

			// s.size() refers to the set just opened by readSetX. Each element is read with a
			// blank Config as its defaults, so any missing field takes the no-argument
			// constructor's value.
			for(int i = 0; i < s.size(); ++i)
			{
				s.readSet(i);

				cs.add(Config.read(s, new Config()));

				s.endReadSet();
			}

			s.endReadSet();

			return(cs);
		}
	}

	/**
	 * Config holds one connection configuration. equals(Object) matches by name ignoring case,
	 * which drives ConfigSet's duplicate rules. The equals(Config) overload compares every field
	 * instead.
	 */
	public static class Config
	{
		public String sName;
		public String sPrimaryAddresses;
		public String sSecondaryAddresses;
		public int iPort;
		public boolean bSSL;
		public String sDomain;
		public String sSearchContext;
		public String sAdminUsername;
		public String sAdminPassword;
		public String sLoginMapField;
		public boolean bEnabled;
		public boolean bActivated;
		
		public Config(String sName, String sPrimaryAddresses, String sSecondaryAddresses, int iPort, boolean bSSL, String sDomain, String sSearchContext, String sAdminUsername, String sAdminPassword, String sLoginMapField,
				boolean bEnabled, boolean bActivated)
		{
			this.sName = sName;
			this.sPrimaryAddresses = sPrimaryAddresses;
			this.sSecondaryAddresses = sSecondaryAddresses;
			this.iPort = iPort;
			this.bSSL = bSSL;
			this.sDomain = sDomain;
			this.sSearchContext = sSearchContext;
			this.sAdminUsername = sAdminUsername;
			this.sAdminPassword = sAdminPassword;
			this.sLoginMapField = sLoginMapField;
			this.bEnabled = bEnabled;
			this.bActivated = bActivated;
		}

		public Config(String sName, String sPrimaryAddresses, String SecondaryAddresses, int iPort, boolean bSSL, String sDomain, String sSearchContext, String sAdminUsername, String sAdminPassword, String sLoginMapField)
		{
			// bEnabled and bActivated are filled from the class defaults, so both are false.
			this(sName, sPrimaryAddresses, SecondaryAddresses, iPort, bSSL, sDomain, sSearchContext, sAdminUsername, sAdminPassword, sLoginMapField, bDefaultEnabled, bDefaultActivated);
		}

		public Config(Config c)
		{
			this.sName = c.sName;
			this.sPrimaryAddresses = c.sPrimaryAddresses;
			this.sSecondaryAddresses = c.sSecondaryAddresses;
			this.iPort = c.iPort;
			this.bSSL = c.bSSL;
			this.sDomain = c.sDomain;
			this.sSearchContext = c.sSearchContext;
			this.sAdminUsername = c.sAdminUsername;
			this.sAdminPassword = c.sAdminPassword;
			this.sLoginMapField = c.sLoginMapField;
			this.bEnabled = c.bEnabled;
			this.bActivated = c.bActivated;
		}

		/**
		 * Strings start blank rather than null, so the string comparisons and writeUTF calls in
		 * this class can run on a new Config.
		 */
		public Config()
		{
			this.sName = "";
			this.sPrimaryAddresses = "";
			this.sSecondaryAddresses = "";
			this.iPort = getDefaultPort();
			this.bSSL = bDefaultSSLEnabled;
			this.sDomain = "";
			this.sSearchContext = "";
			this.sAdminUsername = "";
			this.sAdminPassword = "";
			this.sLoginMapField = "";
			this.bEnabled = bDefaultEnabled;
			this.bActivated = bDefaultActivated;
		}

		public Config copy()
		{
			return(new Config(this));
		}

		public void write(DataOutputStream s) throws IOException
		{
			// The order and types written here define the binary format. read(DataInputStream)
			// must consume the same twelve fields in the same sequence.
			s.writeUTF(sName);
			s.writeUTF(sPrimaryAddresses);
			s.writeUTF(sSecondaryAddresses);
			s.writeInt(iPort);
			s.writeBoolean(bSSL);
			s.writeUTF(sDomain);
			s.writeUTF(sSearchContext);
			s.writeUTF(sAdminUsername);
			s.writeUTF(sAdminPassword);
			s.writeUTF(sLoginMapField);

			s.writeBoolean(bEnabled);
			s.writeBoolean(bActivated);
		}

		public static Config read(DataInputStream s) throws IOException
		{
			// The fields are read in the order write produced them. A truncated stream surfaces as
			// EOFException from the read calls.
			String sName = s.readUTF();
			String sPrimaryAddresses  = s.readUTF();
			String sSecondaryAddresses  = s.readUTF();
			int iPort = s.readInt();
			boolean bSSL = s.readBoolean();
			String sDomain = s.readUTF();
			String sSearchContext = s.readUTF();
			String sAdminUsername = s.readUTF();
			String sAdminPassword = s.readUTF();
			String sLoginMapField = s.readUTF();
			boolean bEnabled = s.readBoolean();
			boolean bActivated = s.readBoolean();

			return(new Config(sName, sPrimaryAddresses, sSecondaryAddresses, iPort, bSSL, sDomain, sSearchContext, sAdminUsername, sAdminPassword, sLoginMapField, bEnabled, bActivated));
		}

		public void write(VSDataOutputStream s)
		{
			s.write("Name", sName);
			s.write("Primary Server Addresses", sPrimaryAddresses);
			s.write("Secondary Server Addresses", sSecondaryAddresses);
			s.write("Port", iPort);
			s.write("SSL", bSSL);
			s.write("Domain", sDomain);
			s.write("Search Context", sSearchContext);
			s.write("AD Admin Username", sAdminUsername);
			// Only the password goes through writeEncrypted, so it must be read back with
			// readEncrypted.
			s.writeEncrypted("AD Admin Password", sAdminPassword);
			s.write("Login Map Field", sLoginMapField);

			s.write("Enabled", bEnabled);
			s.write("Activated", bActivated);
		}

		public static Config read(VSDataInputStream s, Config cDefault) throws DLException
		{
			// Each field falls back to the matching field of cDefault when its key is absent, so a
			// stored set that lacks some keys still loads.
			String sName = s.read("Name", cDefault.sName);
			String sPrimaryAddresses = s.read("Primary Server Addresses", cDefault.sPrimaryAddresses);
			String sSecondaryAddresses = s.read("Secondary Server Addresses", cDefault.sSecondaryAddresses);
			int iPort = s.read("Port", cDefault.iPort);
			boolean bSSL = s.read("SSL", cDefault.bSSL);
			String sDomain = s.read("Domain", cDefault.sDomain);
			String sSearchContext = s.read("Search Context", cDefault.sSearchContext);
			String sAdminUsername = s.read("AD Admin Username", cDefault.sAdminUsername);
			String sAdminPassword = s.readEncrypted("AD Admin Password", cDefault.sAdminPassword);
			String sLoginMapField = s.read("Login Map Field", cDefault.sLoginMapField);
			boolean bEnabled = s.read("Enabled", cDefault.bEnabled);
			boolean bActivated = s.read("Activated", cDefault.bActivated);


			return(new Config(sName, sPrimaryAddresses, sSecondaryAddresses, iPort, bSSL, sDomain, sSearchContext, sAdminUsername, sAdminPassword, sLoginMapField, bEnabled, bActivated));
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (o == null || !(o instanceof Config))
			{
				return(false);
			}
			// Compares only the name, ignoring case.
			return(sName.equalsIgnoreCase(((Config)o).sName));
		}
		
		@Override
		public int hashCode()
		{
			assert false : "hashCode not designed";
			return(42);
		}
		
		public boolean equals(Config c)
		{
			// Unlike equals(Object), this overload compares the name case-sensitively, and every
			// other field must match as well.
			if (!sName.equals(c.sName))
			{
				return(false);
			}
			
			if (bEnabled != c.bEnabled ||
				bSSL != c.bSSL)
			{
				return(false);
			}
			
			if (iPort != c.iPort)
			{
				return(false);
			}
			
			if (!sPrimaryAddresses.equals(c.sPrimaryAddresses))
			{
				return(false);
			}
			
			if (!sSecondaryAddresses.equals(c.sSecondaryAddresses))
			{
				return(false);
			}
			
			if (!sAdminPassword.equals(c.sAdminPassword))
			{
				return(false);
			}
			
			if (!sAdminUsername.equals(c.sAdminUsername))
			{
				return(false);
			}
			
			if (!sDomain.equals(c.sDomain))
			{
				return(false);
			}
			
			if (!sLoginMapField.equals(c.sLoginMapField))
			{
				return(false);
			}
			
			if (!sSearchContext.equals(c.sSearchContext))
			{
				return(false);
			}
			
			if (bEnabled != c.bEnabled)
			{
				return(false);
			}
			
			if (bActivated != c.bActivated)
			{
				return(false);
			}
			
			return(true);
		}
		
		public String getPrincipalName(String sUsername)
		{
			return sUsername + "@" + sDomain;
		}
		
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			
			// Only the name, both address lists and the domain are included. The port, credentials
			// and flags are left out.
			sb.append("[").append("Name=").append(sName).append("] ");
			sb.append("[").append("Primary=").append(sPrimaryAddresses).append("] ");
			sb.append("[").append("Secondary=").append(sSecondaryAddresses).append("] ");
			sb.append("[").append("domain=").append(sDomain).append("] ");

			return(sb.toString());
		}

		public boolean isPrimary(String sIP)
		{
			// Null or empty input returns false before the primary address list is built by
			// splitting on commas.
			if (sIP == null || sIP.equals(""))
				return(false);
			StringSet ssPrimary = getPrimaryServerList();
			return(ssPrimary.contains(sIP));
		}

		public boolean isSecondary(String sIP)
		{
			if (sIP == null || sIP.equals(""))
				return(false);
			StringSet ssSecondary = getSecondaryServerList();
			return(ssSecondary.contains(sIP));
		}

		public StringSet getPrimaryServerList()
		{
			return StringSet.fromDelimitedNonEmpty(sPrimaryAddresses, ",");
		}

		public StringSet getSecondaryServerList()
		{
			return StringSet.fromDelimitedNonEmpty(sSecondaryAddresses, ",");
		}

		public StringSet getServerList()
		{
			StringSet ssServerList = getPrimaryServerList();
			// Primary servers come first, followed by secondaries, so split produces the
			// primary-server configs first.
			ssServerList.add(getSecondaryServerList());
			return(ssServerList);
		}

		public int getPort()
		{
			return(iPort);
		}

		public ArrayList<Config> split()
		{
			// For example, primary "a,b" and secondary "c" yield three copies whose
			// sPrimaryAddresses are "a", "b" and "c". Each copy has no secondary, and all other
			// fields are kept.
			StringSet ssServerList = getServerList();

			ArrayList<Config> alConfigs = new ArrayList<>();

			for (int i = 0; i < ssServerList.size(); ++i)
			{
				Config adi = copy();
				adi.sPrimaryAddresses = ssServerList.elementAt(i);
				adi.sSecondaryAddresses = "";
				if (Util.isNullOrEmpty(sSearchContext))
				{
					// Copies whose source has no search context get one derived from the domain by
					// ADConnector.toDC.
					adi.sSearchContext = ADConnector.toDC(adi.sDomain);
				}
				alConfigs.add(adi);
			}

			return(alConfigs);
		}

		public boolean isPrimary(String sServerAddress, Config config)
		{
			// Ignores this object and answers for the config argument only.
			return(config.isPrimary(sServerAddress));
		}
	}
}
