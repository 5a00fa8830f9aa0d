package com.obvivio.oda.consumer.helper.spec.manifest;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.manifest.FunctionExpressionDefinition;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ResultExtensionExplorer;

/**
 * A matching pair of consumer and provider scalar function expressions 
 */

public class MatchingScalarFunctionPair extends MatchingPairBase
{
	// XML element name 
	public final static String ELEMENT_NAME = "matchingScalarFunctionPair"; //$NON-NLS-1$
	
	/**
	 * Constructor
	 * @param matchingExpElement
	 * @param providerExtensionId
	 * @throws OdaException
	 */
	public MatchingScalarFunctionPair( IConfigurationElement matchingExpElement, 
	        String providerExtensionId )
	throws OdaException
	{
	    // Only the base attributes are validated. The provider function id is not checked against
	    // a definition at construction.
	    super( matchingExpElement, providerExtensionId );
	}

    /**
     * Retrieves the definition of provider scalar function expression 
     * associated with this matching pair.
     * @return                          provider scalar function expression definition
     * @throws OdaException
     */
    public FunctionExpressionDefinition getProviderExpressionDefinition()
    throws OdaException
    {
        // Looked up on each call, with no caching. The result depends on the explorer's current
        // state for this extension and id.
        return ResultExtensionExplorer.getInstance()
               .getExtensionFunctionDefinition( getProviderExtensionId(), 
                                                getProviderExpressionId() );
    }
}
