package com.obvivio.oda.consumer.helper.internal.spec.manifest;

import com.obvivio.oda.consumer.helper.nls.Messages;
import com.obvivio.oda.consumer.helper.spec.manifest.MatchingAggregatePair;
import com.obvivio.oda.consumer.helper.spec.manifest.MatchingFilterPair;
import com.obvivio.oda.consumer.helper.spec.manifest.MatchingScalarFunctionPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ExtensionContributor;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ResultExtensionExplorer;
import org.eclipse.datatools.connectivity.oda.util.manifest.ManifestExplorer;
import org.eclipse.datatools.connectivity.oda.util.manifest.ManifestUtil;

/**
 * Reads the contributions to the consumer expression mapping extension point into maps keyed by
 * consumer application id and result set extension id.
 */
public class ExpressionMappingHelper
{
	// extension point for contributing ODA Consumer/data source extension expression mapping 
	public static final String COM_ODA_EXPR_MAP_EXT_POINT 
					= "com.obvivio.oda.consumer.helper.consumerExpressionMappings";//$NON-NLS-1$

	public static final String ELEMENT_CONSUMER_MAPPING = "consumerExpressionMapping";//$NON-NLS-1$
	public static final String ATTR_CONSUMER_APPL_ID = "consumerApplicationId";//$NON-NLS-1$
	public static final String ATTR_EXPR_EXTENSION_ID = "dynamicResultSetExtensionId";//$NON-NLS-1$

	public static final MatchingFilterPair[] EMPTY_MATCHING_FILTER_EXPRESSIONS 
						= new MatchingFilterPair[0];
	public static final MatchingAggregatePair[] EMPTY_MATCHING_AGGREGATE_EXPRESSIONS 
						= new MatchingAggregatePair[0];
	public static final MatchingScalarFunctionPair[] EMPTY_MATCHING_FUNCTION_EXPRESSIONS 
						= new MatchingScalarFunctionPair[0];


	/**
	 * A failing extension is printed and skipped so the others still load; mappings it put before
	 * the failing element stay in the map.
	 */
	public static void addAllFilterMapExtensions( 
			Map<ConsumerProviderPair,List<MatchingFilterPair>> filterMappings )
	{
		final IExtension[] installedExtns 
					= ManifestExplorer.getExtensions( COM_ODA_EXPR_MAP_EXT_POINT );
		for( int i = 0; i < installedExtns.length; i++ ) 
		{
			try
			{
				addFilterMapExtension( installedExtns[i], filterMappings );
			}
	        catch( OdaException ex )
	        {
	            // ignore the exception; continue processing other extensions
	        	ex.printStackTrace();
	        }
		}
	}

	public static void addAllAggregateMapExtensions( 
			Map<ConsumerProviderPair,List<MatchingAggregatePair>> aggregateMappings )
	{
		final IExtension[] installedExtns 
					= ManifestExplorer.getExtensions( COM_ODA_EXPR_MAP_EXT_POINT );
		for( int i = 0; i < installedExtns.length; i++ ) 
		{
			try
			{
				addAggregateMapExtension( installedExtns[i], aggregateMappings );
			}
	        catch( OdaException ex )
	        {
	            // ignore the exception; continue processing other extensions
	        	ex.printStackTrace();
	        }
		}
	}

	public static void addAllFunctionMapExtensions( 
			Map<ConsumerProviderPair,List<MatchingScalarFunctionPair>> functionMappings )
	{
		final IExtension[] installedExtns 
					= ManifestExplorer.getExtensions( COM_ODA_EXPR_MAP_EXT_POINT );
		for( int i = 0; i < installedExtns.length; i++ ) 
		{
			try
			{
				addFunctionMapExtension( installedExtns[i], functionMappings );
			}
	        catch( OdaException ex )
	        {
	            // ignore the exception; continue processing other extensions
	        	ex.printStackTrace();
	        }
		}
	}

	/**
	 * Both ids are required on each mapping element; a missing one throws and ends processing of
	 * this extension's later elements.
	 */
	private static void addFilterMapExtension( IExtension filterMapExtn,
			Map<ConsumerProviderPair,List<MatchingFilterPair>> filterMappings )
			throws OdaException
	{
		IConfigurationElement[] mappingElements 
					= ManifestUtil.getNamedElements( filterMapExtn, 
					 					ELEMENT_CONSUMER_MAPPING, ATTR_CONSUMER_APPL_ID );
		for( int i = 0; i < mappingElements.length; i++ )
		{
			IConfigurationElement mappingElement = mappingElements[i];
			String consumerApplId = getConsumerApplId( mappingElement );
			String resultSetExtensionId = getProviderExtensionId( mappingElement );
			
			// process the list of MatchingFilterPair elements contributed for this mapping
			IConfigurationElement[] matchingExprElements 
							= mappingElement.getChildren( MatchingFilterPair.ELEMENT_NAME );
			// A mapping element with no matching children still gets an entry, holding an empty
			// list rather than none.
			List<MatchingFilterPair> matchExprList 
						= new ArrayList<MatchingFilterPair>( matchingExprElements.length );
			for( int j = 0; j < matchingExprElements.length; j++ )
			{
				// Each pair is tied to the result set extension id of its enclosing mapping
				// element.
				MatchingFilterPair matchingExpr 
							= new MatchingFilterPair( matchingExprElements[j],
													resultSetExtensionId );
				matchExprList.add( matchingExpr );
			}
			
			// add matching expressions for this consumer and data source extension
			filterMappings.put( new ConsumerProviderPair( consumerApplId, resultSetExtensionId ), 
							matchExprList );
		}
	}

	private static void addAggregateMapExtension( IExtension aggregateMapExtn,
			Map<ConsumerProviderPair,List<MatchingAggregatePair>> aggregateMappings )
			throws OdaException
	{
		IConfigurationElement[] mappingElements 
					= ManifestUtil.getNamedElements( aggregateMapExtn, 
					 					ELEMENT_CONSUMER_MAPPING, ATTR_CONSUMER_APPL_ID );
		for( int i = 0; i < mappingElements.length; i++ )
		{
			IConfigurationElement mappingElement = mappingElements[i];
			String consumerApplId = getConsumerApplId( mappingElement );
			String resultSetExtensionId = getProviderExtensionId( mappingElement );
			
			// process the list of MatchingAggregatePair elements contributed for this mapping
			IConfigurationElement[] matchingExprElements 
							= mappingElement.getChildren( MatchingAggregatePair.ELEMENT_NAME );
			List<MatchingAggregatePair> matchExprList 
						= new ArrayList<MatchingAggregatePair>( matchingExprElements.length );
			for( int j = 0; j < matchingExprElements.length; j++ )
			{
				MatchingAggregatePair matchingExpr 
							= new MatchingAggregatePair( matchingExprElements[j],
													resultSetExtensionId );
				matchExprList.add( matchingExpr );
			}
			
			// add matching expressions for this consumer and data source extension
			aggregateMappings.put( new ConsumerProviderPair( consumerApplId, resultSetExtensionId ), 
							matchExprList );
		}
	}

	private static void addFunctionMapExtension( IExtension functionMapExtn,
			Map<ConsumerProviderPair,List<MatchingScalarFunctionPair>> functionMappings )
			throws OdaException
	{
		IConfigurationElement[] mappingElements 
					= ManifestUtil.getNamedElements( functionMapExtn, 
					 					ELEMENT_CONSUMER_MAPPING, ATTR_CONSUMER_APPL_ID );
		for( int i = 0; i < mappingElements.length; i++ )
		{
			IConfigurationElement mappingElement = mappingElements[i];
			String consumerApplId = getConsumerApplId( mappingElement );
			String resultSetExtensionId = getProviderExtensionId( mappingElement );
			
			// process the list of MatchingScalarFunctionPair elements contributed for this mapping
			IConfigurationElement[] matchingExprElements 
							= mappingElement.getChildren( MatchingScalarFunctionPair.ELEMENT_NAME );
			List<MatchingScalarFunctionPair> matchExprList 
						= new ArrayList<MatchingScalarFunctionPair>( matchingExprElements.length );
			for( int j = 0; j < matchingExprElements.length; j++ )
			{
				MatchingScalarFunctionPair matchingExpr 
							= new MatchingScalarFunctionPair( matchingExprElements[j],
													resultSetExtensionId );
				matchExprList.add( matchingExpr );
			}
			
			// add matching expressions for this consumer and data source extension
			functionMappings.put( new ConsumerProviderPair( consumerApplId, resultSetExtensionId ), 
							matchExprList );
		}
	}

	private static String getConsumerApplId( IConfigurationElement mappingElement )
			throws OdaException
	{
		String consumerApplId = mappingElement.getAttribute( ATTR_CONSUMER_APPL_ID );
		// An empty attribute value is rejected the same way as a missing one, and the message
		// names the attribute.
		if( consumerApplId == null || consumerApplId.length() == 0 )
			throw new OdaException( Messages.bind( Messages.matchingExpression_MissingConfigAttrValue,
		              							ATTR_CONSUMER_APPL_ID ) );
		
		return consumerApplId;
	}

	private static String getProviderExtensionId( IConfigurationElement mappingElement )
			throws OdaException
	{
		String resultSetExtensionId = mappingElement.getAttribute( ATTR_EXPR_EXTENSION_ID );
		if( resultSetExtensionId == null || resultSetExtensionId.length() == 0 )
			throw new OdaException( Messages.bind( Messages.matchingExpression_MissingConfigAttrValue,
		              							ATTR_EXPR_EXTENSION_ID ) );
		
		return resultSetExtensionId;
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
	public static String[] getProviderExtensionIds( String odaDataSourceId, String odaDataSetId )
		throws IllegalArgumentException, OdaException
	{
		// Exceptions from the explorer propagate unchanged to the caller.
		ExtensionContributor[] contributors 
			= ResultExtensionExplorer.getInstance().getContributorsOfDataSet( odaDataSourceId,
					 														  odaDataSetId );
		// One id per contributor, in the explorer's order; duplicate ids are kept.
		List<String> providerExtIds = new ArrayList<String>( contributors.length );
		for( int i = 0; i < contributors.length; i++ )
		{
			providerExtIds.add( contributors[i].getDeclaringExtensionId() );
		}
		return providerExtIds.toArray( new String[providerExtIds.size()] );
	}
	
	/**
	 * A ODA Consumer and Data Source extension pair.
	 *
	 */
	public static class ConsumerProviderPair
	{
		/**
		 * Both ids come from validated, non-empty attribute values when built by this helper.
		 */
		private String m_consumerApplId;
		private String m_resultExtensionId;

		public ConsumerProviderPair( String consumerApplId, 
									 String resultExtensionId )
		{
			m_consumerApplId = consumerApplId;
			m_resultExtensionId = resultExtensionId;
		}
		
		public String getConsumerApplId( )
		{
			return m_consumerApplId;
		}
		
		public String getResultExtensionId( )
		{
			return m_resultExtensionId;
		}

		/**
		 * Determines if the specified consumer application id and data source extension id match 
		 * with this instance's respective ids.
		 * @param consumerApplId 	a consumer appl id, ignoring case
		 * @param resultExtensionId  a data source extension id, ignoring case
		 * @return true if ids matches with this instance; false otherwise
		 */
		public boolean matches( String consumerApplId, String resultExtensionId )
		{
			// Ids compare ignoring case; a null argument yields false because
			// equalsIgnoreCase(null) is false.
			return m_consumerApplId.equalsIgnoreCase( consumerApplId )
				&& m_resultExtensionId.equalsIgnoreCase( resultExtensionId );
		}
		
		/*
		 *  (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals( Object obj )
		{
			// Equality follows matches, so pairs differing only in letter case are equal.
			if( ! ( obj instanceof ConsumerProviderPair ) )
				return false;
			
			ConsumerProviderPair that = (ConsumerProviderPair) obj;
			return matches( that.getConsumerApplId(), that.getResultExtensionId() );
		}

		/*
		 *  (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode()
		{
			// Ignores letter case, as equals does.
			return m_consumerApplId.toLowerCase( Locale.ROOT ).hashCode() * 31
				+ m_resultExtensionId.toLowerCase( Locale.ROOT ).hashCode();
		}
		
	}
	
}
