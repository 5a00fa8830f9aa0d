package com.obvivio.oda.consumer.helper.spec.manifest;

import com.obvivio.oda.consumer.helper.nls.Messages;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.manifest.FilterExpressionDefinition;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ResultExtensionExplorer;

/**
 * A matching pair of consumer and provider Filter expressions
 */

public class MatchingFilterPair extends MatchingPairBase
{
	// XML element name 
	public final static String ELEMENT_NAME = "matchingFilterPair"; //$NON-NLS-1$
    
	/**
	 * Optional attribute. When absent, the pair does not negate the provider expression.
	 */
	public static final String ATTR_NEGATES_EXPR = "negatesProviderExpression"; //$NON-NLS-1$
	
    private boolean m_negatesProviderExpr = false;
    
	/**
	 * Constructor
	 * @param matchingExpElement
	 * @param providerExtensionId
	 * @throws OdaException
	 */
	public MatchingFilterPair( IConfigurationElement matchingExpElement, String providerExtensionId )
	throws OdaException
	{
	    // The base constructor must run first so the extension and expression ids are set before
	    // myInit looks up the definition.
	    super( matchingExpElement, providerExtensionId );
	    myInit( matchingExpElement );
	}
	
    /*
     * Validates the provider expression and reads the negation attribute.
     */
    private void myInit( IConfigurationElement matchingExpElement )
    throws OdaException
    {
        // Construction fails when the provider expression id is unknown to the extension, so every
        // built pair refers to a definition that existed at that time.
        FilterExpressionDefinition defn = getProviderExpressionDefinition();
        if( defn == null )
            throw new OdaException( Messages.bind( Messages.matchingExpression_InvalidExprId, 
                                                   getProviderExtensionId(),
                                                   getProviderExpressionId() ) );
        
        // Boolean.parseBoolean yields true only for "true", ignoring case. Any other value, such
        // as "yes", leaves negation off.
        String attrValue = matchingExpElement.getAttribute( ATTR_NEGATES_EXPR );
        if( attrValue != null )
            m_negatesProviderExpr = Boolean.parseBoolean( attrValue );

        // Negation is allowed only when the provider definition declares itself negatable.
        // Otherwise the pair is rejected.
        if( m_negatesProviderExpr && ! defn.isNegatable() )
            throw new OdaException( Messages.bind( Messages.matchingExpression_NonNegatableExpr, 
                                                   new Object[] {
                                                       ATTR_NEGATES_EXPR,
                                                       getProviderExtensionId(),
                                                       getProviderExpressionId() } ) );
    }
    
    /**
     * Retrieves the definition of provider Filter expression associated
     * with this matching pair.
     * @return                          provider Filter expression definition
     * @throws OdaException
     */
    public FilterExpressionDefinition getProviderExpressionDefinition()
    throws OdaException
    {
        // Not cached. Each call queries the explorer again.
        return ResultExtensionExplorer.getInstance()
               .getExtensionFilterDefinition( getProviderExtensionId(), 
                                              getProviderExpressionId() );
    }
    
    /**
     * Identifies if the associated consumer filter expression 
     * is meant to reverse the logic of mapped provider expression. 
     * @return   true if consumer expression negates provider's; false otherwise
     */
    public boolean mapsToNegatedProviderExpression()
    {
        return m_negatesProviderExpr;
    }
    
}
