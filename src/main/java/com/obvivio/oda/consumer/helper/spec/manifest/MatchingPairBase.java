package com.obvivio.oda.consumer.helper.spec.manifest;

import com.obvivio.oda.consumer.helper.nls.Messages;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * A base class of matching pair of consumer and provider expressions 
 */

public abstract class MatchingPairBase 
{
    // config attribute names
    public static final String ATTR_CONSUMER_EXPR_TYPE = "consumerExpressionType";  //$NON-NLS-1$
    /**
     * Required attribute. Init rejects a null or empty value.
     */
    public static final String ATTR_CONSUMER_EXPR_ID = "consumerExpressionId";  //$NON-NLS-1$
    /**
     * Required attribute. Init rejects a null or empty value.
     */
    public static final String ATTR_PROVIDER_EXPR_ID = "providerExpressionId";  //$NON-NLS-1$
	
	/**
	 * Optional. It may be null because init does not validate it.
	 */
	private String m_consumerExprType;
	private String m_consumerExprId;
	private String m_providerExtensionId;
	private String m_providerExprId;

	/**
	 * Constructor
	 * @param matchingExpElement
	 * @throws OdaException
	 */
	protected MatchingPairBase( IConfigurationElement matchingExpElement, 
	        String providerExtensionId )
	throws OdaException
	{
	    // The extension id comes from the caller, not the element, and is set before init so
	    // subclass lookups can use it.
	    m_providerExtensionId = providerExtensionId;
	    init( matchingExpElement );
	}
	
	/**
	 * Read the configuration element and store the matching
	 * provider expression definition 
	 * @param matchingExpElement
	 * @throws OdaException
	 */
	private void init( IConfigurationElement matchingExpElement )
	throws OdaException
	{
	    // The consumer id is checked first, so when both ids are missing the error names
	    // consumerExpressionId.
	    m_consumerExprId = matchingExpElement.getAttribute( ATTR_CONSUMER_EXPR_ID );
	    if( m_consumerExprId==null || m_consumerExprId.length()==0 )
	        throw new OdaException( Messages.bind( Messages.matchingExpression_MissingConfigAttrValue, 
	                                               ATTR_CONSUMER_EXPR_ID ) );
	    m_consumerExprType = matchingExpElement.getAttribute( ATTR_CONSUMER_EXPR_TYPE );
	    
	    // Rejecting null and empty here guarantees getProviderExpressionId is never null, which
	    // the case-insensitive comparisons in FilterMappingExplorer depend on.
	    m_providerExprId = matchingExpElement.getAttribute( ATTR_PROVIDER_EXPR_ID );
	    if( m_providerExprId==null || m_providerExprId.length()==0 )
	        throw new OdaException( Messages.bind( Messages.matchingExpression_MissingConfigAttrValue, 
	                                               ATTR_PROVIDER_EXPR_ID ) );
	}

	/**
	 * Returns the value of consumerExpressionType attribute
	 */
	public String getConsumerExpressionType()
	{   return m_consumerExprType;
	}
	
	/**
	 * Returns the value of consumerExpressionId attribute
	 */
	public String getConsumerExpressionId()
	{   return m_consumerExprId;
	}
	
    /**
     * Returns the ID of providerExtension element
     */
    public String getProviderExtensionId()
    {   return m_providerExtensionId;
    }

    /**
	 * Returns the value of providerExpressionId attribute
	 */
	public String getProviderExpressionId()
	{   return m_providerExprId;
	}
}
