package com.obvivio.oda.consumer.helper.spec.manifest;

import com.obvivio.oda.consumer.helper.internal.spec.manifest.ExpressionMappingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.manifest.FilterExpressionDefinition;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ResultExtensionExplorer;

/**
 * Singleton provider of who provides mappings between a known data consumer 
 * and external data sources representing result set extensions.
 */

public class FilterMappingExplorer 
{
    /**
     * Shared instance. It is created lazily by getInstance and dropped by releaseInstance.
     */
    private static FilterMappingExplorer sm_instance = null;
    
    // map of defined mappings group by its consumer-provider key
    private Map< ExpressionMappingHelper.ConsumerProviderPair, 
                  List<MatchingFilterPair> > m_filterMappings;
    
	/**
	 * The second null check inside the class lock stops two threads that both saw null from each
	 * building an instance.
	 */
	public static FilterMappingExplorer getInstance()
	{
		if( sm_instance == null )
		{
		    synchronized( FilterMappingExplorer.class )
		    {
		        if( sm_instance == null )
		            sm_instance = new FilterMappingExplorer();
		    }
		}
		return sm_instance;
	}
	
	/**
	 * Drops the shared instance, so the next getInstance builds a fresh one with an empty cache.
	 * Callers still holding the old reference keep using its cache.
	 */
	public static void releaseInstance()
	{
	    synchronized( FilterMappingExplorer.class )
        {
	        sm_instance = null;
        }
	}
	
	/**
	 * The mapping map is not built here. getFilterMappings creates and fills it on first use.
	 */
	private FilterMappingExplorer()
	{
	}
	
    /**
     * Returns the list of extension IDs that are defined in 
     * matching filter expression mappings for the given data consumer id.
     */
	public String[] getMappedProviderExtensionIds( String consumerApplId )
	{
	    // getFilterMappings must run before m_filterMappings is used as a lock, because it is what
	    // creates the map. Synchronizing on a null field would throw NullPointerException.
	    Set< ExpressionMappingHelper.ConsumerProviderPair > keySet =
	                                                    getFilterMappings().keySet();
	    List<String> mappableExtnIds = new ArrayList<String>( keySet.size() );
        // A Collections.synchronizedMap only guards single calls. Iterating its key set must hold
        // the map's own lock, which is the same object as m_filterMappings.
        synchronized( m_filterMappings )
        {
            Iterator< ExpressionMappingHelper.ConsumerProviderPair > iter = keySet.iterator();
            while( iter.hasNext() )
            {
                ExpressionMappingHelper.ConsumerProviderPair aPair = iter.next();
                // The consumer id match ignores case. A null consumerApplId throws
                // NullPointerException here. When no key matches, an empty array is returned.
                if( consumerApplId.equalsIgnoreCase( aPair.getConsumerApplId() ) )
                    mappableExtnIds.add( aPair.getResultExtensionId() );
            }
        }
	    return mappableExtnIds.toArray( new String[ mappableExtnIds.size() ] );
	}
	
    /**
     * Returns the list of extension IDs that are defined in 
     * matching filter expression mappings for the given data consumer ODA data set.
     */
	public String[] getProviderExtensionIds( String odaDataSourceId, 
	        String odaDataSetId ) 
	    throws IllegalArgumentException, OdaException
	{
        // Delegates straight to the helper and does not touch the cached mappings.
        return ExpressionMappingHelper.getProviderExtensionIds( odaDataSourceId, 
                                                                odaDataSetId );
	}

    /**
     * Returns the list of matching filter expression mappings that are defined  
     * for the given data consumer and result set extension.
     */
	public MatchingFilterPair[] getFilterExpressionMappings( String consumerApplId, String resultSetExtensionId )
	{
	    // A null result means no consumer-provider key matched. The shared empty constant is
	    // returned instead of null.
	    List<MatchingFilterPair> matchExprs = 
	                                getMatchingPairList( consumerApplId, resultSetExtensionId );
	    
	    if( matchExprs == null )
	        return ExpressionMappingHelper.EMPTY_MATCHING_FILTER_EXPRESSIONS;
	    
	    // Copies the cached list into a new array, so callers cannot change the list held in the
	    // map.
	    return matchExprs.toArray( new MatchingFilterPair[ matchExprs.size() ] );
	}
	
    /**
     * Returns the list of matching filter expression mappings that are defined  
     * for the given data consumer, result set extension and 
     * provider's filter expression id.
     */
    public MatchingFilterPair[] getProviderExpressionMappings( String consumerApplId, 
            String resultSetExtensionId, String providerExprId )
    {
        // Returns the shared empty constant when no key matches the consumer and extension.
        List<MatchingFilterPair> allMatchingPairs = 
                    getMatchingPairList( consumerApplId, resultSetExtensionId );
        if( allMatchingPairs == null )
            return ExpressionMappingHelper.EMPTY_MATCHING_FILTER_EXPRESSIONS;

        // filter out the mapping pairs that contain matching provider expr id
        List<MatchingFilterPair> exprMatchList = new ArrayList<MatchingFilterPair>( allMatchingPairs.size() );
        Iterator<MatchingFilterPair> iter = allMatchingPairs.listIterator();
        while( iter.hasNext() ) 
        {
            MatchingFilterPair aPair = iter.next();
            // The provider id is never null, because MatchingPairBase rejects a missing
            // providerExpressionId. A null providerExprId therefore compares false, and the result
            // is empty.
            if( aPair.getProviderExpressionId().equalsIgnoreCase( providerExprId ) )
                exprMatchList.add( aPair );
        }
        return exprMatchList.toArray( new MatchingFilterPair[ exprMatchList.size() ] );
    }
    
    /**
     * Returns the list of matching filters that are defined for the given 
     * data consumer and result set extension pair.
     */
    private List<MatchingFilterPair> getMatchingPairList( String consumerApplId, String resultSetExtensionId )
    {
        // Returns the live cached list itself, not a copy, or null when no key matches. Callers
        // only read it.
        List<MatchingFilterPair> matchExprs = null;
        
        Set< ExpressionMappingHelper.ConsumerProviderPair > keySet =
                getFilterMappings().keySet();
        
        synchronized( m_filterMappings )
        {
            Iterator< ExpressionMappingHelper.ConsumerProviderPair > iter = keySet.iterator();
            while( iter.hasNext() )
            {
                ExpressionMappingHelper.ConsumerProviderPair aPair = iter.next();
                // The first key that matches wins. Later matching keys are never consulted.
                if( aPair.matches( consumerApplId, resultSetExtensionId ) )
                {
                    matchExprs = getFilterMappings().get( aPair );
                    break;
                }
            }
        }
        return matchExprs;
    }
    
    /**
     * Creates the synchronized map on first use, then loads all filter mappings whenever it is
     * empty. So refresh() causes a reload on next access. When no mappings are defined at all,
     * every call attempts the load again.
     */
    private Map< ExpressionMappingHelper.ConsumerProviderPair, 
                List<MatchingFilterPair> > getFilterMappings()
    {
        if( m_filterMappings == null )
        {
            // Locks on this instance. The inner null check keeps a second thread from replacing a
            // map another thread already created.
            synchronized( this )
            {
                if( m_filterMappings == null )
                {
                    m_filterMappings = Collections.synchronizedMap( 
                            new HashMap<ExpressionMappingHelper.ConsumerProviderPair, 
                                          List<MatchingFilterPair> >() );
                }
            }
        }
        
        // populate the map only when empty
        if( m_filterMappings.isEmpty() )
            ExpressionMappingHelper.addAllFilterMapExtensions( m_filterMappings );

        return m_filterMappings;
    }
    
    /**
     * Returns a collection of provider Filter expressions defined by the given
     * provider extension, along with its mapping information relative to the given
     * consumer's identity.
     * @param consumerApplId            data consumer's application id
     * @param resultSetExtensionId      data source provider's result set id
     * @return              collection of provider expression definitions,
     *                      and the mappings between provider and consumer expressions
     * @throws IllegalArgumentException
     * @throws OdaException
     */
    public ProviderExpressionMapping[] getProviderMappings( String consumerApplId, 
            String resultSetExtensionId )
    throws IllegalArgumentException, OdaException
    {
        // Each call builds a new collection, rereading the provider definitions and matching
        // pairs. Nothing is cached between calls.
        return new ProviderExpressionCollection( consumerApplId, 
                                                 resultSetExtensionId )
                    .getProviderDefinitions();
    }

    /**
     * Returns a collection of provider Filter expressions defined by the given
     * provider extension that are mapped to consumer expressions,
     * relative to the given consumer's identity.
     * @param consumerApplId            data consumer's application id
     * @param resultSetExtensionId      data source provider's result set id
     * @return              collection of mapped provider expression definitions
     * @throws IllegalArgumentException
     * @throws OdaException
     */
    public FilterExpressionDefinition[] getMappedProviderDefinitions( 
            String consumerApplId, String resultSetExtensionId )
    throws IllegalArgumentException, OdaException
    {
        return new ProviderExpressionCollection( consumerApplId, 
                                                 resultSetExtensionId )
                    .getMappedProviderDefinitions();
    }
    
    /**
     * Returns a collection of provider Filter expressions defined by the given
     * provider extension, based on the given data consumer's identity, 
     * that are <b>not</b> mapped to consumer expressions.
     * @param consumerApplId            data consumer's application id
     * @param resultSetExtensionId      data source provider's result set id
     * @return              collection of non-mapped provider expression definitions
     * @throws IllegalArgumentException
     * @throws OdaException
     */
    public FilterExpressionDefinition[] getNonMappedProviderDefinitions( 
            String consumerApplId, String resultSetExtensionId )
    throws IllegalArgumentException, OdaException
    {
        return new ProviderExpressionCollection( consumerApplId, 
                                                 resultSetExtensionId )
                    .getNonMappedProviderDefinitions();
    }
    
    /**
     * Refresh cached data that is derived from data consumer helpers
     * extension elements (specifically for filter expression mappings).
     * The cache is reloaded on next access.
     */
    public void refresh()
    {
        // Clears the map rather than nulling it, so the object other methods synchronize on stays
        // the same. The next getFilterMappings sees it empty and reloads.
        if( m_filterMappings != null )
            m_filterMappings.clear();
    }
    
    /**
     * Represents a collection of Provider's Filter expression definitions,
     * along with its mapping information relative to a data consumer's identity.
     */
    class ProviderExpressionCollection
    {
        /**
         * Order follows the provider definitions. A definition gets one entry per matching pair,
         * or a single unmapped entry when no pair matches it.
         */
        private List<ProviderExpressionMapping> m_providerDefnsList;
        
        ProviderExpressionCollection( String consumerApplId, 
                String resultSetExtensionId )
        throws IllegalArgumentException, OdaException
        {
            init( consumerApplId, resultSetExtensionId );
        }
        
        private void init( String consumerApplId, 
                String resultSetExtensionId )
        throws IllegalArgumentException, OdaException
        {
            FilterExpressionDefinition[] providerExprDefns = 
                ResultExtensionExplorer.getInstance().getExtensionFilterDefinitions( resultSetExtensionId );
            // Null when the consumer has no mappings for this extension. Every definition is then
            // added as not mapped.
            List< MatchingFilterPair > matchingPairs = getMatchingPairList( consumerApplId, resultSetExtensionId );
            
            m_providerDefnsList = new ArrayList< ProviderExpressionMapping >( providerExprDefns.length );
            for( int i=0; i < providerExprDefns.length; i++ )
            {
                MatchingFilterPair mappedConsumerExpr = null;
                // match next defined provider expression with a consumer mapping
                if( matchingPairs != null ) // can be null if no mapping
                {
                    String providerExprId = providerExprDefns[i].getId();
                    // All pairs are scanned, not just the first. For example, definitions A and B
                    // with two pairs for A give A(pair1), A(pair2), B(null).
                    for( int j=0; j < matchingPairs.size(); j++ )
                    {
                        // Provider expression ids are matched ignoring case, as in
                        // getProviderExpressionMappings.
                        if( providerExprId.equalsIgnoreCase( matchingPairs.get(j).getProviderExpressionId()) ) 
                        {
                            mappedConsumerExpr = matchingPairs.get(j);
                            m_providerDefnsList.add( new ProviderExpressionMapping( providerExprDefns[i], 
                                                                                    consumerApplId, 
                                                                                    mappedConsumerExpr ) );
                        }
                    }
                }
                // no matching found for current provider expression id, 
                // so create one and mark is as not mapped
                if( mappedConsumerExpr == null )
                    m_providerDefnsList.add( new ProviderExpressionMapping( providerExprDefns[i], 
                                                                            consumerApplId, null ) );
            }
        }
        
        /**
         * Return the entire collection of provider expression definitions 
         * with its associated mapping info, if exists.
         * @return  array of provider expression objects
         */
        public ProviderExpressionMapping[] getProviderDefinitions()
        {
            return m_providerDefnsList.toArray( 
                    new ProviderExpressionMapping[ m_providerDefnsList.size() ] );
        }
        
        /**
         * Return the collection of mapped provider expression definitions.
         */
        public FilterExpressionDefinition[] getMappedProviderDefinitions()
        {
            List<FilterExpressionDefinition> matchingDefnList = 
                    new ArrayList<FilterExpressionDefinition>( m_providerDefnsList.size() );

            // A definition mapped by several pairs appears once per pair in this result, e.g. A
            // twice for the example in init.
            Iterator<ProviderExpressionMapping> iter = m_providerDefnsList.listIterator();
            while( iter.hasNext() )
            {
                ProviderExpressionMapping providerDefn = iter.next();
                if( providerDefn.isMappableToConsumerExpression() )
                    matchingDefnList.add( providerDefn.getDefinition() );
            }
            return matchingDefnList.toArray( 
                    new FilterExpressionDefinition[ matchingDefnList.size() ] );
        }

        /**
         * Return the collection of provider expression definitions
         * that are not mapped to a consumer expression.
         */
        public FilterExpressionDefinition[] getNonMappedProviderDefinitions()
        {
            List<FilterExpressionDefinition> nonMatchingDefnList = 
                    new ArrayList<FilterExpressionDefinition>( m_providerDefnsList.size() );

            Iterator<ProviderExpressionMapping> iter = m_providerDefnsList.listIterator();
            while( iter.hasNext() )
            {
                ProviderExpressionMapping providerDefn = iter.next();
                // Each unmapped definition appears exactly once, since init adds only one
                // null-mapped entry per definition.
                if( ! providerDefn.isMappableToConsumerExpression() )
                    nonMatchingDefnList.add( providerDefn.getDefinition() );               
            }
            return nonMatchingDefnList.toArray( 
                    new FilterExpressionDefinition[ nonMatchingDefnList.size() ] );
        }
    }

    /**
     * Class captures a provider's expression definition, and optionally
     * its mapping information relative to a specific data consumer.
     */
    public class ProviderExpressionMapping
    {
        /**
         * Holds one provider definition and at most one matching pair. A null pair means not
         * mapped.
         */
        private FilterExpressionDefinition m_providerDefn;
        private MatchingFilterPair m_mappedConsumerExpr;
        private String m_consumerApplId;
        
        /**
         * Constructor. Specifies a given provider's expression definition, and 
         * optionally its mapping to a consumer expression.
         * @param providerDefn      Filter expression definition
         * @param mappedConsumerExpr    mapping info; could be null
         */
        ProviderExpressionMapping( FilterExpressionDefinition providerDefn, 
                String consumerApplId, MatchingFilterPair mappedConsumerExpr )
        {
            m_providerDefn = providerDefn;
            m_mappedConsumerExpr = mappedConsumerExpr;
            // The consumer id is kept only when a mapping exists, so
            // getMappedConsumerApplicationId returns null for unmapped definitions.
            if( mappedConsumerExpr != null )
                m_consumerApplId = consumerApplId;
        }
        
        /**
         * Returns the ID of the declaring extension of the provider expression
         * definition 
         */
        public String getDeclaringExtensionId()
        {
            return getDefinition().getDeclaringExtensionId();
        }
        
        /**
         * Returns the provider expression definition ID.
         * @return provider expression ID
         * @see FilterExpressionDefinition#getId()
         */
        public String getId()
        {
            return getDefinition().getId();
        }
        
        /**
         * Returns the provider expression definition.
         * @return  an object that conforms to provider expression specification
         * @see FilterExpressionDefinition
         */
        public FilterExpressionDefinition getDefinition()
        {
            return m_providerDefn;
        }
        
        /**
         * Checks if the associated provider expression definition
         * is mappable to a consumer expression
         * @return	true if mapping info is available, false otherwise
         */
        public boolean isMappableToConsumerExpression()
        {
            // The mapping state depends only on whether a pair was supplied at construction.
            return ( m_mappedConsumerExpr != null );
        }

        /**
         * Returns the consumer application ID, if the provider expression
         * is mappable to a consumer filter expression; null otherwise.
         */
        public String getMappedConsumerApplicationId()
        {
            return m_consumerApplId;
        }

        /**
         * Returns the mapping information associated with the provider expression 
         * definition and its relation to a specific consumer expression.
         * @return	an object containing the mapping meta-data
         */
        public MatchingFilterPair getMappingInfo()
        {
            return m_mappedConsumerExpr;
        }
    }
}
