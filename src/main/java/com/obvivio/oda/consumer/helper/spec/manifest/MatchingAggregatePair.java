package com.obvivio.oda.consumer.helper.spec.manifest;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.manifest.AggregateDefinition;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ResultExtensionExplorer;

/**
 * A matching pair of consumer and provider aggregate expressions 
 */

public class MatchingAggregatePair extends MatchingPairBase
{
	// XML element name 
	public final static String ELEMENT_NAME = "matchingAggregatePair"; //$NON-NLS-1$
	
	/**
	 * Constructor
	 * @param matchingExpElement
	 * @param providerExtensionId
	 * @throws OdaException
	 */
	public MatchingAggregatePair( IConfigurationElement matchingExpElement, String providerExtensionId )
	throws OdaException
	{
	    // Only the base attributes are validated. Unlike MatchingFilterPair, the provider
	    // aggregate id is not checked against a definition here.
	    super( matchingExpElement, providerExtensionId );
	}

    /**
     * Retrieves the definition of provider aggregate expression associated 
     * with this matching pair.
     * @return                          provider aggregate expression definition
     * @throws OdaException
     */
    public AggregateDefinition getProviderExpressionDefinition() 
    throws OdaException
    {
        // Looked up on each call, with no caching. The result depends on the explorer's current
        // state for this extension and id.
        return ResultExtensionExplorer.getInstance()
               .getExtensionAggregateDefinition( getProviderExtensionId(), 
                                                 getProviderExpressionId() );
    }
}
