/*
 * Builds an SRGS grammar of group names for one site and partition. initVariables collects that
 * site's groups in the partition that are not flagged no-call, then makeRuleSet adds the
 * GroupName, SpokenGroupName and optional SpelledGroupName rules. Each group becomes one choice,
 * and any of its names sets the output tag to its internal name. When no group qualifies, all
 * three rules get empty phrases.
 */
package server;

public
class GroupNamesGrammar extends EntityNamesGrammar
{
	private int			iPartition;
	private String		sSiteName;
	private GroupSet	gs;

	public
	GroupNamesGrammar( int iPartition, String sSiteName )
	{
		// The grammar name combines the site name and the partition number.
		super( "groupnames-" + sSiteName + "-" + iPartition );
		initVariables( iPartition, sSiteName );
	}

	// Leaves the variables uninitialised; subclasses call initVariables() themselves.
	public
	GroupNamesGrammar( String sName )
	{
		super( sName );
	}
	
	protected void
	initVariables( int iPartition, String sSiteName )
	{
		this.iPartition = iPartition;
		this.sSiteName = sSiteName;
	
		// gs must be filled before makeRuleSet, because the rule choice depends on its size and
		// the phrases read it when they are written.
		gs = getGroups();
		makeRuleSet();
	}

	public String
	getRoot()
	{
		return "GroupName";
	}
	
	protected boolean
	doDefine()
	{
		return true;
	}

	private GroupSet
	getGroups()
	{
		GroupMan gm = s.getGroupMan();
		NameInfoSet nis = s.getNameInfoMan().getCache().getGroupNameInfo( sSiteName );
		GroupSet gs = new GroupSet();
		for( int i=0; i<nis.size(); i++ )
		{
			Group g = gm.getGroup( (nis.elementAt(i)).getName() );
			if( g.getPartition() == iPartition 
			&&  !g.isNoCall() )
				gs.addMulti( g );
		}
		return gs;
	}

	private void
	makeRuleSet()
	{
		if( gs.size() > 0 )
		{
			rs.add( new Rule( "GroupName", new GroupNames(), true ) );
			rs.add( new Rule( "SpokenGroupName", new SpokenGroupNames(), true ) );
			if(isSpelledNames())
				rs.add( new Rule( "SpelledGroupName", new SpelledGroupNames(), true ) );
		}
		else
		{
			// With no groups, the spelled rule is added whether or not spelled names are on.
			rs.add( new Rule( "GroupName", new VoidPhrase(), true ) );
			rs.add( new Rule( "SpokenGroupName", new VoidPhrase(), true ) );
			rs.add( new Rule( "SpelledGroupName", new VoidPhrase(), true ) );
		}
	}

	protected String
	getOutTag( String sGroupName )
	{
		return "out = \"" + sGroupName + "\";";
	}

	private class GroupNames extends Phrase
	{
		public void
		write( SRGSWriter w )
		{
			w.startOneOf( true );
			if( isSpelledNames() )
			{
				// The two branches split the weight; for example, a spelling probability of 0.2
				// gives 0.8 spoken and 0.2 spelled.
				w.writeRuleRefItem( "#SpokenGroupName", 1.0 - getProbSpelling(), "" );
				w.writeRuleRefItem( "#SpelledGroupName", getProbSpelling(), "" );
			}
			else
				w.writeRuleRefItem( "#SpokenGroupName" );
			w.endOneOf();
			w.writeTag( "out = rules.latest();" );
		}
	}

	private class SpokenGroupNames extends Phrase
	{
		public void
		write( SRGSWriter w )
		{
			PreparedNameWriter pw = new PreparedNameWriter( w );
			w.startOneOf( true );
			for( int i=0; i<gs.size(); i++ )
			{
				Group g = (Group)gs.elementAt(i);
				StringSet ssNames = g.getSpokenNames();
				int c = ssNames.size();
				w.startItem( false );
				// Several names become an inner one-of so that any of them yields the same tag,
				// while a single name is written directly.
				if( c > 1 )
				{
					w.startOneOf( false );
					for( int j=0; j<c; j++ )
					{
						w.startItem( false );
						pw.write( prepareSpokenGroupName( ssNames.elementAt(j) ) );
						w.endItem();
					}
					w.endOneOf();
				}
				else
					pw.write( prepareSpokenGroupName( ssNames.elementAt(0) ) );
				w.writeTag( getOutTag( g.getName() ) );
				w.endItem();
			}
			w.endOneOf();
		}
	}

	private class SpelledGroupNames extends Phrase
	{
		public void
		write( SRGSWriter w )
		{
			PreparedNameWriter pw = new PreparedNameWriter( w );
			w.startOneOf( true );
			for( int i=0; i<gs.size(); i++ )
			{
				Group g = (Group)gs.elementAt(i);
				// Same structure as the spoken phrase, but built from each group's spelled names.
				StringSet ssNames = g.getSpelledNames();
				int c = ssNames.size();
				w.startItem( false );
				if( c > 1 )
				{
					w.startOneOf( false );
					for( int j=0; j<c; j++ )
					{
						w.startItem( false );
						pw.write( prepareSpelledName( ssNames.elementAt(j) ) );
						w.endItem();
					}
					w.endOneOf();
				}
				else
					pw.write( prepareSpelledName( ssNames.elementAt(0) ) );
				w.writeTag( getOutTag( g.getName() ) );
				w.endItem();
			}
			w.endOneOf();
		}
	}
}
