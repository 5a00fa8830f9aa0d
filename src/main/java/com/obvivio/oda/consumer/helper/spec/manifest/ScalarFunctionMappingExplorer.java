package com.obvivio.oda.consumer.helper.spec.manifest;

import com.obvivio.oda.consumer.helper.internal.spec.manifest.ExpressionMappingHelper;
import com.obvivio.oda.consumer.helper.internal.spec.manifest.ExpressionMappingHelper.ConsumerProviderPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.manifest.FunctionExpressionDefinition;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ResultExtensionExplorer;

/**
 * API for ODA consumer application designer to explore the mapping information 
 * of the scalar functions contributed by all declared data source extensions that 
 * were installed and registered.
 * <br>
 * This class is implemented as a singleton.
 */
@SuppressWarnings( "deprecation" )
public class ScalarFunctionMappingExplorer
{
    /**
     * This is set and cleared under the class lock. The first null check in getInstance reads it
     * without that lock.
     */
    private static ScalarFunctionMappingExplorer    sm_instance = null;

    // maintains internally all scalar function mapping extensions, grouped by consumer-provider pairs.
    private Map< ConsumerProviderPair, List< MatchingScalarFunctionPair >   >    
                                                    m_functionMappings;

	/**
	 * Returns the singleton instance of this class.
	 */
    public static ScalarFunctionMappingExplorer getInstance()
    {
        // Double-checked locking creates at most one instance while the class lock is held.
        if ( sm_instance == null )
        {
            synchronized( ScalarFunctionMappingExplorer.class )
            {
                if ( sm_instance == null )
                    sm_instance = new ScalarFunctionMappingExplorer();
            }
        }
        
        return sm_instance;
    }
    
    /**
     * Releases the singleton instance of this class.
     */
    public static void releaseInstance( )
    {
        synchronized( ScalarFunctionMappingExplorer.class )
        {
            // The next getInstance() call creates a new instance with an empty mapping cache, so
            // its mappings are loaded again on first use.
            sm_instance = null;
        }
    }

    /**
     * Refreshes the internal information content to reflect
     * any changes in the identification and definitions of the function mapping extensions contributed by all 
     * the installed and declared data source extensions. 
     */
    public void refresh()
    {
        // This only clears the cache. The extensions are reloaded lazily by the next lookup, and
        // if nothing was ever loaded there is nothing to clear.
        if ( m_functionMappings != null )
            m_functionMappings.clear( );
    }
    
    /**
     * The constructor is private so that instances come only from getInstance().
     */
    private ScalarFunctionMappingExplorer()
    {}

    /**
     * Returns an array of id's of all the expression function contributors (i.e. ODA data source extensions)
     * with declared function definitions applying to the specified data source 
     * and optional data set types.
     * <br>Returns only top-level data source extensions installed and registered; 
     * i.e. does not include any of their extending data source types.   
     * @param odaDataSourceId     target ODA data source type
     * @param odaDataSetId        the expected data set type to use 
     * with the target data source type
     * @return    extension id's of function contributors in an array
     * @throws OdaException
     * @throws IllegalArgumentException if specified data source type is unknown,
     *                          not installed properly, or its manifest file had failed to parse.
     */
    public String[] getProviderExtensionIds( String odaDataSourceId, String odaDataSetId )
            throws IllegalArgumentException,
                   OdaException
    {
        // The work is delegated to the helper, including its IllegalArgumentException for an
        // unknown data source type.
        return ExpressionMappingHelper.getProviderExtensionIds( odaDataSourceId, odaDataSetId );
    }
        
    /**
     * Returns an array of matching scalar function mapping declarations between the specified 
     * consumer application and ODA data source extension. 
     * <br>The set of these mapping declarations is defined in the ODA data source extension's 
     * &lt;matching-expressions&gt; element in its plug-in manifest.
     * <br>The mapping declarations may be defined from any extension type within the data source extension entry.
     * @param consumerApplId   extension id of the consumer application.
     * @param providerExtLocalId   extension id of the target provider extension, with any type-specific extension id suffix omitted.
     * @return    an array of declared mapping from each provider expression defined in a matching provider extension,
     * 			to a matching expression in the consumer application.  
     *            Returns an empty array, if no mappings are found.
     * @see #getProviderExpressionMappings(String, String, String)
     */
    public MatchingScalarFunctionPair[] getFunctionExpressionMappings( String consumerApplId, 
            													       String providerExtLocalId )
    {
        // The cached list is copied into a new array, so callers cannot change the shared mappings
        // through the result.
        List< MatchingScalarFunctionPair > matchExprs = getMatchingPairList( consumerApplId, providerExtLocalId );
        if ( matchExprs == null )
            return ExpressionMappingHelper.EMPTY_MATCHING_FUNCTION_EXPRESSIONS;
        
        return matchExprs.toArray( new MatchingScalarFunctionPair[ matchExprs.size() ] );
    }

    /**
     * Returns an array of matching scalar function mapping declarations between the specified 
     * consumer application and ODA data source extension, from its expected provider's extension id.
     * <br>The set of these mapping declarations is defined in the ODA data source extension's 
     * &lt;matching-expressions&gt; element in its plug-in manifest.
     * @param consumerApplId   extension id of the consumer application.
     * @param providerExtLocalId   extension id of the target provider extension, with any type-specific extension id suffix omitted.
     * @param providerExprId   naming-space unique id of the provider expression.
     * @return    an array of defined mapping from the specific provider expression this command looks for,
     * 			to a matching expression in the consumer application.  
     *            Returns an empty array, if no mappings are found. 
     * @see #getFunctionExpressionMappings(String, String)
     */
    public MatchingScalarFunctionPair[] getProviderExpressionMappings( String consumerApplId, 
			    											    	                String providerExtLocalId, String providerExprId )
    {
        List< MatchingScalarFunctionPair > allMatchingPairs = getMatchingPairList( consumerApplId, providerExtLocalId );
        if ( allMatchingPairs == null )
            return ExpressionMappingHelper.EMPTY_MATCHING_FUNCTION_EXPRESSIONS;
        
        // The capacity is sized for the case where every pair matches.
        List< MatchingScalarFunctionPair > exprMatchList = new ArrayList< MatchingScalarFunctionPair >( allMatchingPairs.size() );
        for ( MatchingScalarFunctionPair aPair : allMatchingPairs )
        {
            // Expression ids are compared ignoring case, and a null providerExprId matches
            // nothing, which gives an empty array.
            if ( aPair.getProviderExpressionId().equalsIgnoreCase( providerExprId ) )
                exprMatchList.add( aPair );
        }
        
        return exprMatchList.toArray( new MatchingScalarFunctionPair[ exprMatchList.size() ] );
    }
    
    /**
     * This returns the shared cached list rather than a copy, so callers must only read it.
     */
    private List< MatchingScalarFunctionPair > getMatchingPairList( String consumerApplId, String providerExtLocalId )
    {
        List< MatchingScalarFunctionPair > matchExprs = null;
        // getFunctionMappings() runs before the synchronized block so that m_functionMappings is
        // non-null and loaded before it is used as the lock.
        Set< ConsumerProviderPair > keySet = getFunctionMappings().keySet();
        
        // Iterating a synchronized map's key set needs the lock of the map itself. Without it, a
        // concurrent refresh() clear could break the iteration.
        synchronized( m_functionMappings )
        {
            for ( ConsumerProviderPair aPair : keySet )
            {
                // Only the first key that matches the consumer and provider pair is used. Its
                // whole list is returned, and null means no key matched.
                if ( aPair.matches( consumerApplId, providerExtLocalId ) )
                {
                    matchExprs = getFunctionMappings( ).get( aPair );
                    break;
                }
            }
        	return matchExprs;
        }
    }
    
    private Map< ConsumerProviderPair, List< MatchingScalarFunctionPair >   > getFunctionMappings( )
    {
        // Lazily creates the shared map once, using double-checked locking on this instance. It is
        // wrapped as a synchronized map so that individual get and put calls are atomic.
        if ( m_functionMappings == null )
        {
            synchronized( this )
            {
                if ( m_functionMappings == null )
                    m_functionMappings = Collections.synchronizedMap( 
                    		                new HashMap< ConsumerProviderPair, List< MatchingScalarFunctionPair >   >( ) );
            }
        }
        
        // A map left empty by refresh() is reloaded from all function mapping extensions here. If
        // no extension contributes any mapping, the map stays empty and the load is attempted
        // again on every call.
        if ( m_functionMappings.isEmpty() )
            ExpressionMappingHelper.addAllFunctionMapExtensions( m_functionMappings );
        
        return m_functionMappings;
    }
    
    /**
     * Returns an array of possible mapping declarations between the specified 
     * consumer application and all matching function expressions supported by the given data source extension.
     * <br>The set of these mapping declarations is defined in the ODA data source extension's 
     * &lt;matching-expressions&gt; element in its plug-in manifest.
     * @param consumerApplId   extension id of the consumer application.
     * @param providerExtLocalId   extension id of the target data source extension, 
     *                  with any type-specific extension id suffix omitted.
     * @return    an array of possible mapping information object between consumer 
     * and provider extensions
     *            Returns an empty array, if no mappings are found.
     * @throws IllegalArgumentException if specified data source type is unknown,
     *                          not installed properly, or its manifest file had failed to parse.
     * @throws OdaException
     */
    public ProviderExpressionMapping[] getProviderMappings( String consumerApplId,
    											         String providerExtLocalId )
            throws IllegalArgumentException,
                   OdaException
    {
        // A new collection is built for each call, so each result reflects the mapping cache as it
        // is at that moment.
        return new ProviderExpressionCollection( consumerApplId, providerExtLocalId ).getProviderDefinitions();
    }
    
    /**
     * Returns an array of matching function expression definitions declared by the specified 
     * data source extension and mappable to any of the consumer application's expressions.
     * <br>The set of these mapping declarations is defined in the ODA data source extension's 
     * &lt;matching-expressions&gt; element in the plug-in manifest.
     * @param consumerApplId   extension id of the consumer application.
     * @param providerExtLocalId   extension id of the target data source extension, 
     *                  with any type-specific extension id suffix omitted.
     * @return    an array of matching provider function expression definitions
     *            Returns an empty array, if no matching expressions are found.
     * @throws IllegalArgumentException if specified data source type is unknown,
     *                          not installed properly, or its manifest file had failed to parse.
     * @throws OdaException
     */
    public FunctionExpressionDefinition[] getMappedProviderDefinitions( String consumerApplId,
												   	 	 		                 String providerExtLocalId )
            throws IllegalArgumentException,
                   OdaException
    {
        return new ProviderExpressionCollection( consumerApplId, providerExtLocalId )
        									.getMappedProviderDefinitions();
    }
    
    /**
     * Returns an array of declared function expression definitions by the target data source extension 
     * that are not mappable to the consumer application's expressions.
     * <br>The set of these mapping declarations is defined in the ODA data source extension's 
     * &lt;matching-expressions&gt; element in the plug-in manifest.
     * @param consumerApplId   extension id of the consumer application.
     * @param providerExtLocalId   extension id of the target data source extension, 
     *                  without any type-specific extension id suffix.
     * @return    an array of non-matching provider function expression definitions.  
     *            Returns an empty array, if no non-matching expressions are found.
     * @throws IllegalArgumentException if specified data source type is unknown,
     *                          not installed properly, or its manifest file had failed to parse.
     * @throws OdaException
     */
    public FunctionExpressionDefinition[] getNonMappedProviderDefinitions( String consumerApplId,
		 	 		                 															String providerExtLocalId )
        	throws IllegalArgumentException,
        	       OdaException
	{
    	return new ProviderExpressionCollection( consumerApplId, providerExtLocalId )
													.getNonMappedProviderDefinitions();
	}
    
    /**
     * Internal helper class to preprocess and coordinate the matching of all the
     * provider and consumer expressions available for the specified application and data source type pair.
     */
    class ProviderExpressionCollection
    {
        /**
         * This list is filled once by init() and then only read by the getters below.
         */
        private List< ProviderExpressionMapping > m_providerDefnsList;
        
        ProviderExpressionCollection( String consumerApplId, String providerExtLocalId )
                throws IllegalArgumentException,
                       OdaException
        {
            init( consumerApplId, providerExtLocalId );
        }
        
        /**
         * Each call rebuilds the full list from the current extension definitions and the cached
         * mapping pairs. Nothing is kept between calls.
         */
        private void init( final String consumerApplId, final String providerExtLocalId )
            throws IllegalArgumentException, OdaException
        {
            // This throws IllegalArgumentException for an unknown or badly installed provider
            // extension, before any mapping lookup is done.
            FunctionExpressionDefinition[] providerExprDefns =  
                ResultExtensionExplorer.getInstance( 
                			).getExtensionFunctionDefinitions( providerExtLocalId );

            // This may be null when the consumer and provider have no declared mappings. In that
            // case every definition is recorded as not mappable.
            List< MatchingScalarFunctionPair > matchingPairs = getMatchingPairList( consumerApplId, providerExtLocalId );
            
            m_providerDefnsList = 
        		new ArrayList< ProviderExpressionMapping >( providerExprDefns.length );

            for ( int i = 0; i < providerExprDefns.length; i++ )
            {
            	MatchingScalarFunctionPair mappedConsumerExpr = null;
            	if ( matchingPairs != null )
            	{
                	String providerExprId = providerExprDefns[i].getId();
                    // Every pair whose provider expression id matches, ignoring case, adds its own
                    // entry. For example, 3 definitions where the first has 2 matching pairs and
                    // the others none yield 4 entries.
                    for ( int j = 0; j < matchingPairs.size( ); j++ )
                    {
                    	if ( providerExprId.equalsIgnoreCase( matchingPairs.get( j )
                    										   .getProviderExpressionId( ) ) )
                        {
                        	// This is left non-null after the loop, which stops the unmapped entry
                        	// below from also being added for this definition.
                        	mappedConsumerExpr = matchingPairs.get( j );
                    		m_providerDefnsList.add( 
                					new ProviderExpressionMapping( providerExprDefns[i],
                							 					   consumerApplId,
                							 					   mappedConsumerExpr ) );
                        }
                    }
            	}
            	
            	// Each provider definition appears at least once, with a null mapping when no pair
            	// named its id.
            	if ( mappedConsumerExpr == null )
            		m_providerDefnsList.add( 
        					new ProviderExpressionMapping( providerExprDefns[i],
        												   consumerApplId,
        												   null ) );
            }
        }
        
        public ProviderExpressionMapping[] getProviderDefinitions()
        {
        	return m_providerDefnsList.toArray( 
        			new ProviderExpressionMapping[ m_providerDefnsList.size() ] );
        }

        /**
         * A definition with several matching pairs appears here once per pair, so the returned
         * array may hold duplicates.
         */
        public FunctionExpressionDefinition[] getMappedProviderDefinitions()
        {
        	List< FunctionExpressionDefinition > matchingDefnList = 
        		new ArrayList< FunctionExpressionDefinition >( m_providerDefnsList.size() );
       		for ( ProviderExpressionMapping providerDefn : m_providerDefnsList )
       		{
       			if ( providerDefn.isMappableToConsumerExpression() )
       				matchingDefnList.add( providerDefn.getDefinition() );
       		}
       		
       		return matchingDefnList.toArray( 
       				new FunctionExpressionDefinition[ matchingDefnList.size() ] );
        }
        
        public FunctionExpressionDefinition[] getNonMappedProviderDefinitions()
        {
        	List< FunctionExpressionDefinition > nonMatchingDefnList = 
        		new ArrayList< FunctionExpressionDefinition >( m_providerDefnsList.size() );
       		for ( ProviderExpressionMapping providerDefn : m_providerDefnsList )
       		{
       			// Entries are either all mapped or all unmapped for a given definition, so a
       			// definition never appears in both this result and the mapped one.
       			if ( ! providerDefn.isMappableToConsumerExpression() )
       				nonMatchingDefnList.add( providerDefn.getDefinition() );
       		}
       		
       		return nonMatchingDefnList.toArray( 
       				new FunctionExpressionDefinition[ nonMatchingDefnList.size() ] );
        }
    }
	
	/**
	 * Represents a single provider expression definition.
	 * <br>If this provider expression is mappable with any consumer expression,
	 * this object provides information about the consumer application expression
	 * that is mappable to the provider expression.
	 * @see ProviderExpressionCollection
	 */
	public class ProviderExpressionMapping
	{
        private FunctionExpressionDefinition m_providerDefn;
        private MatchingScalarFunctionPair m_mappedConsumerExpr;
        private String m_consumerApplId;

        ProviderExpressionMapping( FunctionExpressionDefinition providerDefn, 
				                   String consumerApplId,
				                   MatchingScalarFunctionPair mappedConsumerExpr )
		{
			m_providerDefn = providerDefn;
			m_mappedConsumerExpr = mappedConsumerExpr;
			// The consumer application id is kept only for a mapped expression. For an unmapped
			// one, getMappedConsumerApplicationId returns null.
			if ( mappedConsumerExpr != null )
				m_consumerApplId = consumerApplId;
		}

		public String getDeclaringExtensionId()
		{
			return getDefinition().getDeclaringExtensionId();
		}

		public String getId()
		{
			return getDefinition().getId();
		}

        public FunctionExpressionDefinition getDefinition()
		{
			return m_providerDefn;
		}

		/**
		 * A mapping exists exactly when a matching pair was passed to the constructor.
		 */
		public boolean isMappableToConsumerExpression()
		{
			return m_mappedConsumerExpr != null;
		}

		public String getMappedConsumerApplicationId()
		{
			return m_consumerApplId;
		}

		public MatchingScalarFunctionPair getMappingInfo()
		{
			return m_mappedConsumerExpr;
		}
	}

}
