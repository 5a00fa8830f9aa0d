package com.obvivio.oda.consumer.helper.spec.manifest;

import com.obvivio.oda.consumer.helper.internal.spec.manifest.ExpressionMappingHelper;
import com.obvivio.oda.consumer.helper.internal.spec.manifest.ExpressionMappingHelper.ConsumerProviderPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.manifest.AggregateDefinition;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ResultExtensionExplorer;

/**
 * Provides a set of methods to explore the installed ODA Data Consumer extensions and ODA data 
 * source extensions for expression information that are relevant to aggregate expressions.
 *
 */
public class AggregateMappingExplorer
{
	/**
	 * Created lazily; releaseInstance drops it so the next getInstance builds a new instance with
	 * an empty cache.
	 */
	private static AggregateMappingExplorer sm_instance = null;
	private Map<ConsumerProviderPair,List<MatchingAggregatePair>> m_aggregateMappings;
	
    /**
     * Gets a singleton instance of this class.
     * @return	AggregateMappingExplorer a singleton instance of this class.
     */
    public static AggregateMappingExplorer getInstance( )
	{
    	if( sm_instance == null )
    	{
    		synchronized( AggregateMappingExplorer.class )
    		{
    			// Checked again inside the lock so two threads entering together create only one
    			// instance.
    			if( sm_instance == null )
    				sm_instance = new AggregateMappingExplorer( );
    		}
    	}
		return sm_instance;
	}

	/**
	 * Releases all cached resources held by the singleton instance of this class.
     */
    public static void releaseInstance( )
	{
    	// Callers still holding the old instance keep using its cached mappings.
    	synchronized( AggregateMappingExplorer.class )
		{
    		sm_instance = null;
		}
	}

	/**
	 * Resets any cached installed extension information held by the singleton instance 
	 * of this class.
	 */
	public void refresh( )
	{
		// The map is cleared rather than discarded; an empty map makes the next lookup reload all
		// contributions.
		if( m_aggregateMappings != null )
		{
			m_aggregateMappings.clear( );
		}
	}

    /**
     * Default constructor.
     */
    private AggregateMappingExplorer( )
    {
    }
	    
	/**
	 * Returns the unique id's of the result set extensions that are supported by the 
	 * ODA data source and data set design.
	 * @param odaDataSourceId	unique id of an installed ODA data source extension
	 * @param odaDataSetId		unique id of an installed ODA data set extension
	 * @return	array containing one or more unique extension id strings of declaring result set 
	 * 			extensions
	 * @throws IllegalArgumentException	if argument value(s) are not found or are invalid.
	 * @throws OdaException if error is encountered in locating or loading the result set 
	 * 				extension manifest
	 */
	public String[] getProviderExtensionIds( String odaDataSourceId, String odaDataSetId )
		throws IllegalArgumentException, OdaException
	{
		return ExpressionMappingHelper.getProviderExtensionIds( odaDataSourceId, odaDataSetId );
	}
	
	/**
	 * Gets the list of aggregate matching expressions that are relevant to the specified consumer 
	 * application and installed result set extension.
	 * @param consumerApplId		id of an installed ODA data consumer extension
	 * @param resultSetExtensionId	id of an installed ODA data source extension
	 * @return	array of matching aggregate expression information for the specified pair of consumer 
	 * 			application and installed result set extension
	 */
	public MatchingAggregatePair[] getAggregateExpressionMappings( 
									String consumerApplId, String resultSetExtensionId )
	{
		List<MatchingAggregatePair> matchExprs = getMatchingPairList( consumerApplId,
																  	resultSetExtensionId );
		// Null means no mapping is registered for this pair; the shared zero-length array is
		// returned instead.
		if( matchExprs == null )
			return ExpressionMappingHelper.EMPTY_MATCHING_AGGREGATE_EXPRESSIONS;

		return matchExprs.toArray( 
				new MatchingAggregatePair[ matchExprs.size() ] );
	}

	/**
	 * Gets the list of matching aggregate expressions that are relevant to the specified 
	 * consumer application, result set extension, and provider expression.
	 * @param consumerApplId		id of an installed ODA data consumer extension
	 * @param resultSetExtensionId	id of an installed ODA data source extension
	 * @param providerExprId		id of a data provider aggregate expression
	 * @return	array of matching aggregate expression information for the specified triplet of 
	 * 			information
	 */
	public MatchingAggregatePair[] getProviderExpressionMappings( String consumerApplId, 
							String resultSetExtensionId, String providerExprId )
	{
		List<MatchingAggregatePair> allMatchingPairs 
						= getMatchingPairList( consumerApplId, resultSetExtensionId );
		if( allMatchingPairs == null )
			return ExpressionMappingHelper.EMPTY_MATCHING_AGGREGATE_EXPRESSIONS;
		
		// Sized for the worst case in which every pair belongs to the requested provider
		// expression.
		List<MatchingAggregatePair> exprMatchList 
								= new ArrayList<MatchingAggregatePair>( allMatchingPairs.size() );
		// loop through the allMatchingPairs and build a sub-set for specified providerExprId
		Iterator<MatchingAggregatePair> iter = allMatchingPairs.listIterator();
		while( iter.hasNext() )
		{
			MatchingAggregatePair aPair = iter.next();
			// Provider expression ids compare ignoring case; a null providerExprId matches
			// nothing.
			if( aPair.getProviderExpressionId().equalsIgnoreCase( providerExprId ) )
				exprMatchList.add( aPair );
		}
		return exprMatchList.toArray( new MatchingAggregatePair[ exprMatchList.size() ] );
	}

	/*
	 * Private helper methods
	 *********************************************************************************
	 */

	/**
	 * Gets the matching pairs registered for the specified consumer application and 
	 * result set extension; null if none are registered.
	 */
	private List<MatchingAggregatePair> getMatchingPairList( String consumerApplId,
														   String resultSetExtensionId )
	{
		List<MatchingAggregatePair> matchExprs = null;
		
		// Called before synchronizing so the map field is non-null when used as the lock.
		Set<ConsumerProviderPair> keySet = getAggregateMappings( ).keySet();
		// Iterating a synchronizedMap view requires holding the map's own lock, or concurrent
		// changes can break the iteration.
		synchronized( m_aggregateMappings )
		{
			Iterator<ConsumerProviderPair> iter = keySet.iterator();
			ConsumerProviderPair aPair = null;
			// A linear scan is used because keys match ignoring case; the first matching key wins.
			while( iter.hasNext() )
			{
				aPair = iter.next();
				if( aPair.matches( consumerApplId, resultSetExtensionId ) )
				{
					// found match
					matchExprs = getAggregateMappings().get( aPair );
					break;
				}
			}
		}
		return matchExprs;
	}

	/**
	 * Gets a cached map of all available aggregate expression information from 
	 * installed matching expression contributions. 
	 * <br>Loads the expression information if they have not been loaded.
	 * @return	map of available aggregate expression mapping information
	 */
	private Map<ConsumerProviderPair,List<MatchingAggregatePair>> getAggregateMappings( )
	{
		// The map object is created once under the instance lock; loading its contents is a
		// separate step.
		if( m_aggregateMappings == null )
		{
			// not yet loaded
			synchronized( this )
			{
				if( m_aggregateMappings == null )
				{
					// A synchronized map lets callers read it while another thread loads or clears
					// it.
					m_aggregateMappings = Collections.synchronizedMap( 
								new HashMap<ConsumerProviderPair,List<MatchingAggregatePair>>() );
				}
			}
		}

		// An empty map counts as not loaded, so when no extension contributes any mapping every
		// call scans the extension registry again.
		if( m_aggregateMappings.isEmpty() )
		{
			// mappings is not yet loaded;
			// process all extensions that contribute expression mapping information
			ExpressionMappingHelper.addAllAggregateMapExtensions( m_aggregateMappings );
		}
		return m_aggregateMappings;
	}
	
	/*
	 * 
	 * Provider expression definitions helper methods and classes
	 */
	
	/**
	 * A ODA Data Source extension's aggregate expression definition and its mapped consumer 
	 * application aggregate expression id.
	 *
	 */
	public class ProviderExpressionMapping
	{
		private AggregateDefinition m_providerDefn;
		private MatchingAggregatePair m_mappedConsumerExpr;
		private String m_consumerApplId;
		
		ProviderExpressionMapping( AggregateDefinition providerDefn, String consumerApplId,
								   MatchingAggregatePair mappedConsumerExpr )
		{
			m_providerDefn = providerDefn;
			m_mappedConsumerExpr = mappedConsumerExpr;
			// The consumer id is kept only when a mapping exists, so
			// getMappedConsumerApplicationId returns null for unmapped definitions.
			if( mappedConsumerExpr != null )
				m_consumerApplId = consumerApplId;
		}
		
		/**
		 * Gets the id of the extension declaring the contributed aggregate expression.
		 * @return unique id of the extension declaring the contributed aggregate expression.
		 */
		public String getDeclaringExtensionId( )
		{
			return getDefinition().getDeclaringExtensionId();
		}
		
		/**
		 * Gets the consumer-neutral aggregate expression id of this contributed definition.
		 * @return string consumer-neutral aggregate expression id
		 */
		public String getId( )
		{
			return getDefinition().getId();
		}
		
		/**
		 * Gets the aggregate expression definition.
		 * @return aggregate expression definition
		 */
		public AggregateDefinition getDefinition( )
		{
			return m_providerDefn;
		}

		/**
		 * Checks if this contributed aggregate expression can be mapped to a consumer 
		 * application's aggregate expression.
		 * @return true if this expression can be mapped to a consumer specific 
		 * 				aggregate expression; false otherwise
		 */
		public boolean isMappableToConsumerExpression( )
		{
			return ( m_mappedConsumerExpr != null );
		}
		
		/**
		 * Gets the consumer application id of which this provider expression is mapped.
		 * <br>Returns null if this provider expression is not mapped to a consumer expression.
		 * @return string a unique id of the installed ODA Data Consumer application to which 
		 				this provider expression is mapped
		 */
		public String getMappedConsumerApplicationId( )
		{
			return m_consumerApplId;
		}

		/**
		 * Gets the mapping information between this provider aggregate expression and 
		 * consumer aggregate expression. 
		 * <br>The expression mapping information is only provided if this provider aggregate 
		 * expression matches the curresponding consumer application.
		 * @return MatchingAggregatePair 	expression mapping info having a consumerExpressionId
		 * 				assigned to a corresponding consumer application; <br>null if there's no 
		 * 				matching consumer aggregate expression
		 * @see #getMappedConsumerApplicationId() getMappedConsumerApplicationId
		 * @see #isMappableToConsumerExpression() isMappableToConsumerExpression
		 */
		public MatchingAggregatePair getMappingInfo( )
		{
			return m_mappedConsumerExpr;
		}
	}
	
	/**
	 * The collection of provider expression definitions that belongs to a data source extension,
	 * and the provider expressions that can be mapped to consumer aggregate expressions,
	 *
	 */
	class ProviderExpressionCollection
	{
		/**
		 * Holds one entry per unmapped provider definition and one per matching pair for mapped
		 * ones.
		 */
		private List<ProviderExpressionMapping> m_providerDefnsList;

		/**
		 * Constructor that loads the corresponding provider aggregate expression definitions 
		 * that are contributed by specified result set extension.
		 * @param consumerApplId		id of an installed ODA data consumer extension
		 * @param resultSetExtensionId	id of an installed ODA data source extension
		 * @throws IllegalArgumentException	if argument value(s) are not found or are invalid.
		 * @throws OdaException if error is encountered in locating or loading the result set 
		 * 				extension manifest
		 */
		ProviderExpressionCollection( String consumerApplId, 
						String resultSetExtensionId )
						throws IllegalArgumentException, OdaException
		{
			init( consumerApplId, resultSetExtensionId );
		}

		/**
		 * Loads the corresponding provider aggregate expression definitions 
		 * that are contributed by specified result set extension.
		 * @see #ProviderExpressionCollection(String, String) 
		 */
		private void init( String consumerApplId,
				String resultSetExtensionId )
		                throws IllegalArgumentException, OdaException
		{
			// Exceptions from loading the result set extension's definitions propagate to the
			// public callers.
			AggregateDefinition[] providerExprDefns 
							= ResultExtensionExplorer.getInstance().
								getExtensionAggregateDefinitions( resultSetExtensionId );
			// Null when no mapping is registered for this pair; every definition is then added
			// without mapping info.
			List<MatchingAggregatePair> matchingPairs 
										= getMatchingPairList( consumerApplId, resultSetExtensionId );
			m_providerDefnsList = new ArrayList<ProviderExpressionMapping>( providerExprDefns.length );
			for( int i = 0; i < providerExprDefns.length; i++ )
			{
				MatchingAggregatePair mappedConsumerExpr = null;
				if( matchingPairs != null )
				{
					// has aggregate expression mappings defined;
					// look for possible match of current provider aggregate expression in 
					// the matching pair list
					String providerExprId = providerExprDefns[i].getId();
					// Every matching pair adds its own entry, not only the first. Example:
					// definitions A and B with two pairs for A give [A+pair1, A+pair2, B]; the
					// mapped list is then [A, A] and the non-mapped list is [B].
					for( int j = 0; j < matchingPairs.size(); j++ )
					{
						if( providerExprId.equalsIgnoreCase( 
										matchingPairs.get(j).getProviderExpressionId() ) )
						{
							// found matching aggregate expression mapping info
							mappedConsumerExpr = matchingPairs.get(j);
							m_providerDefnsList.add( new ProviderExpressionMapping( 
									providerExprDefns[i], consumerApplId, mappedConsumerExpr ) );
						}
					}
				}
				// Reached with null only when no pair matched, so each definition appears at least
				// once.
				if( mappedConsumerExpr == null )
				{
					// did not yet find matching info (no mapping or no match in the pair list); 
					// adds provider aggregate expression definition without mapping info
					m_providerDefnsList.add( new ProviderExpressionMapping( 
									providerExprDefns[i], consumerApplId, null ) );
				}
			}
		}

		/**
		 * Gets the full list of available data provider expression definitions.
		 * @return	array containing all available data provider aggregate expression definitions
		 */
		public ProviderExpressionMapping[] getProviderDefinitions( )
		{
			// A new array is built on each call; changing it does not affect the collection.
			return m_providerDefnsList.toArray( 
					new ProviderExpressionMapping[ m_providerDefnsList.size() ] );
		}
		
		/**
		 * Gets the list of mapped data provider expression definitions.
		 * @return	array containing all matched data provider aggregate expression 
		 * 				definitions for the current consumer application and data source extension.
		 */
		public AggregateDefinition[] getMappedProviderDefinitions( )
		{
			List<AggregateDefinition> matchingDefnList 
							= new ArrayList<AggregateDefinition>( m_providerDefnsList.size() );
			// Entries keep definition order, and a definition with several pairs appears once per
			// pair.
			Iterator<ProviderExpressionMapping> iter = m_providerDefnsList.listIterator();
			while( iter.hasNext() )
			{
				ProviderExpressionMapping providerDefn = iter.next();
				if( providerDefn.isMappableToConsumerExpression() )
					matchingDefnList.add( providerDefn.getDefinition() );
			}
			return matchingDefnList.toArray(
						new AggregateDefinition[ matchingDefnList.size() ] );
		}

		/**
		 * Gets the list of data provider aggregate expression definitions that are not mapped to 
		 * consumer application aggregate expressions.
		 * @return	array containing data provider aggregate expression 
		 * 				definitions that are not yet matched to consumer application 
		 * 				aggregate expressions.
		 */
		public AggregateDefinition[] getNonMappedProviderDefinitions( )
		{
			List<AggregateDefinition> nonMatchingDefnList 
							= new ArrayList<AggregateDefinition>( m_providerDefnsList.size() );
			// Unmapped definitions appear exactly once each, since they are added only when no
			// pair matched.
			Iterator<ProviderExpressionMapping> iter = m_providerDefnsList.listIterator();
			while( iter.hasNext() )
			{
				ProviderExpressionMapping providerDefn = iter.next();
				if( ! providerDefn.isMappableToConsumerExpression() )
					nonMatchingDefnList.add( providerDefn.getDefinition() );
			}
			return nonMatchingDefnList.toArray(
						new AggregateDefinition[ nonMatchingDefnList.size() ] );
		}
		
	}

	/**
	 * Gets a collection of available aggregate expression mapping information for the specified 
	 * consumer application and data source extension combination.
	 * @param consumerApplId		id of an installed ODA data consumer extension
	 * @param resultSetExtensionId	id of an installed ODA data source extension
	 * @return	array containing availble data provider aggregate expression definitions with 
	 * 					corresponding consumer application expression mapping information
	 * @throws IllegalArgumentException	if argument value(s) are not found or are invalid.
	 * @throws OdaException if error is encountered in locating or loading the result set 
	 * 				extension manifest
	 */
	public ProviderExpressionMapping[] getProviderMappings( String consumerApplId, 
									String resultSetExtensionId )
		throws IllegalArgumentException, OdaException
	{
		// Each call builds a new collection and reloads the provider definitions; only the
		// consumer mapping map is cached.
		return new ProviderExpressionCollection( consumerApplId, resultSetExtensionId )
						.getProviderDefinitions();
	}
	
	/**
	 * Gets the list of data provider aggregate expression definitions that correspond to ODA 
	 * consumer aggregate expressions.
	 * @param consumerApplId		id of an installed ODA data consumer extension
	 * @param resultSetExtensionId	id of an installed ODA data source extension
	 * @throws IllegalArgumentException	if argument value(s) are not found or are invalid.
	 * @throws OdaException if error is encountered in locating or loading the result set 
	 * 				extension manifest
	 * @see ProviderExpressionCollection#getMappedProviderDefinitions()
	 */
	public AggregateDefinition[] getMappedProviderDefinitions( String consumerApplId, 
							String resultSetExtensionId )
		throws IllegalArgumentException, OdaException
	{
		return new ProviderExpressionCollection( consumerApplId, resultSetExtensionId )
						.getMappedProviderDefinitions();
	}

	/**
	 * Gets the list of data provider aggregate expression definitions that are not mapped to ODA 
	 * consumer aggregate expressions.
	 * @see ProviderExpressionCollection#getNonMappedProviderDefinitions()
	 */
	public AggregateDefinition[] getNonMappedProviderDefinitions( String consumerApplId, 
							String resultSetExtensionId )
		throws IllegalArgumentException, OdaException
	{
		return new ProviderExpressionCollection( consumerApplId, resultSetExtensionId )
						.getNonMappedProviderDefinitions();
	}

}
