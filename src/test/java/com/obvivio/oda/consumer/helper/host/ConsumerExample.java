/*
 * Walks once through the plug-in as a consumer application would. main starts the Equinox host,
 * prints the plug-in's state and what the filter, aggregate and function explorers report for each
 * result set extension of the sample data set type, then runs the CSV query. It stops the plug-in
 * before the host is shut down. readPeople is also called by OdaComDriverTest, so it assumes the
 * host is already running, because it needs the flat-file driver's manifest from ManifestExplorer.
 * The id constants are shared with the explorer tests.
 */
package com.obvivio.oda.consumer.helper.host;

import com.obvivio.oda.consumer.helper.Activator;
import com.obvivio.oda.consumer.helper.OdaComDriver;
import com.obvivio.oda.consumer.helper.spec.manifest.AggregateMappingExplorer;
import com.obvivio.oda.consumer.helper.spec.manifest.FilterMappingExplorer;
import com.obvivio.oda.consumer.helper.spec.manifest.MatchingAggregatePair;
import com.obvivio.oda.consumer.helper.spec.manifest.MatchingFilterPair;
import com.obvivio.oda.consumer.helper.spec.manifest.MatchingScalarFunctionPair;
import com.obvivio.oda.consumer.helper.spec.manifest.ScalarFunctionMappingExplorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.util.manifest.ManifestExplorer;
import org.osgi.framework.Bundle;

/**
 * An example consumer application: starts the host with the plug-in and the sample data source
 * plug-in, prints what the explorers find for the sample's consumer, runs a query through
 * OdaComDriver over the flat-file driver, then stops the plug-in and the host.
 */
public final class ConsumerExample
{
	public static final String CONSUMER_ID = "com.obvivio.oda.sample.consumer";
	public static final String DATA_SOURCE_ID = "com.obvivio.oda.sample.dataSource";
	public static final String DATA_SET_ID = "com.obvivio.oda.sample.dataSet";
	public static final String FLAT_FILE_ID = "org.eclipse.datatools.connectivity.oda.flatfile";
	/**
	 * After the " : " come three entries for each column, separated by semicolons, whose third
	 * entry is the type: STRING for NAME and INT for AGE, which readPeople reads with getString
	 * and getInt.
	 */
	private static final String PEOPLE_QUERY = "select \"NAME\", \"AGE\" from people.csv"
			+ " : {\"NAME\",\"NAME\",STRING;\"AGE\",\"AGE\",INT}";

	private ConsumerExample( )
	{
	}

	public static void main( String[] args ) throws Exception
	{
		// The finally block shuts the host down even when a lookup or the query throws.
		try
		{
			EquinoxHost.start( );
			// getDefault returns the plug-in only after EquinoxHost.start has started the bundle,
			// so this must follow the start.
			Bundle bundle = Activator.getDefault( ).getBundle( );
			System.out.println( "Plug-in " + bundle.getSymbolicName( ) + " active: "
					+ ( bundle.getState( ) == Bundle.ACTIVE ) );

			FilterMappingExplorer filters = FilterMappingExplorer.getInstance( );
			AggregateMappingExplorer aggregates = AggregateMappingExplorer.getInstance( );
			ScalarFunctionMappingExplorer functions = ScalarFunctionMappingExplorer.getInstance( );
			// These ids drive the loop below, so a data set type with no result set extensions
			// prints no mappings at all.
			String[] extensionIds = filters.getProviderExtensionIds( DATA_SOURCE_ID, DATA_SET_ID );
			System.out.println( "Result set extensions of " + DATA_SET_ID + ": "
					+ Arrays.toString( extensionIds ) );
			System.out.println( "Extensions mapped for " + CONSUMER_ID + ": "
					+ Arrays.toString( filters.getMappedProviderExtensionIds( CONSUMER_ID ) ) );

			for( String extensionId : extensionIds )
			{
				System.out.println( "Mappings of " + CONSUMER_ID + " to " + extensionId + ":" );
				for( MatchingFilterPair pair : filters.getFilterExpressionMappings( CONSUMER_ID,
						extensionId ) )
					System.out.println( "  filter " + pair.getConsumerExpressionId( ) + " -> "
							+ pair.getProviderExpressionId( ) + ( pair.mapsToNegatedProviderExpression( )
									? " (negated)" : "" ) );
				for( MatchingAggregatePair pair : aggregates.getAggregateExpressionMappings(
						CONSUMER_ID, extensionId ) )
					System.out.println( "  aggregate " + pair.getConsumerExpressionId( ) + " -> "
							+ pair.getProviderExpressionId( ) );
				for( MatchingScalarFunctionPair pair : functions.getFunctionExpressionMappings(
						CONSUMER_ID, extensionId ) )
					System.out.println( "  function " + pair.getConsumerExpressionId( ) + " -> "
							+ pair.getProviderExpressionId( ) );

				// Each kind prints the ids of mapped and unmapped provider definitions side by
				// side, so a definition missing from both lists stands out.
				printDefinitions( "Filter", filters.getMappedProviderDefinitions( CONSUMER_ID,
						extensionId ), filters.getNonMappedProviderDefinitions( CONSUMER_ID,
								extensionId ), d -> d.getId( ) );
				printDefinitions( "Aggregate", aggregates.getMappedProviderDefinitions(
						CONSUMER_ID, extensionId ), aggregates.getNonMappedProviderDefinitions(
								CONSUMER_ID, extensionId ), d -> d.getId( ) );
				printDefinitions( "Function", functions.getMappedProviderDefinitions( CONSUMER_ID,
						extensionId ), functions.getNonMappedProviderDefinitions( CONSUMER_ID,
								extensionId ), d -> d.getId( ) );
			}

			System.out.println( "Rows of people.csv through OdaComDriver:" );
			for( String row : readPeople( ) )
				System.out.println( "  " + row );

			// The plug-in is stopped before the host so the next line can show that getDefault
			// returns null once the bundle is stopped.
			bundle.stop( );
			System.out.println( "Plug-in stopped; Activator.getDefault(): " + Activator.getDefault( ) );
		}
		finally
		{
			EquinoxHost.stop( );
		}
	}

	/**
	 * Runs PEOPLE_QUERY on the served flat-file ODA driver, opened through OdaComDriver, over the
	 * folder of the sample's CSV file.
	 * @return the rows read, as "NAME, AGE"
	 */
	public static List<String> readPeople( ) throws Exception
	{
		// The connection comes through OdaComDriver, built over the flat-file driver's extension
		// manifest, rather than from the driver directly.
		IConnection connection = new OdaComDriver( ManifestExplorer.getInstance( )
				.getExtensionManifest( FLAT_FILE_ID ) ).getConnection( FLAT_FILE_ID );
		Properties props = new Properties( );
		// HOME is the sample plug-in's folder, because that folder also holds people.csv.
		props.setProperty( "HOME", EquinoxHost.sampleFolder( ).getPath( ) );
		// These three settings make the driver read a comma-delimited file whose first lines give
		// column names and types, as the query's column list expects.
		props.setProperty( "DELIMTYPE", "COMMA" );
		props.setProperty( "INCLCOLUMNNAME", "YES" );
		props.setProperty( "INCLTYPELINE", "YES" );
		connection.open( props );
		try
		{
			// The data set type id is the driver id plus ".dataSet".
			IQuery query = connection.newQuery( FLAT_FILE_ID + ".dataSet" );
			query.prepare( PEOPLE_QUERY );
			IResultSet rows = query.executeQuery( );
			List<String> read = new ArrayList<String>( );
			while( rows.next( ) )
				read.add( rows.getString( 1 ) + ", " + rows.getInt( 2 ) );
			return read;
		}
		finally
		{
			// The connection is closed in finally, so it is released even if prepare or
			// executeQuery throws.
			connection.close( );
		}
	}

	/**
	 * It is generic because the filter, aggregate and function definition arrays have different
	 * element types; the caller passes the id getter for each.
	 */
	private static <T> void printDefinitions( String kind, T[] mapped, T[] nonMapped,
			Function<T,String> id )
	{
		System.out.println( "  " + kind + " definitions mapped: "
				+ Arrays.stream( mapped ).map( id ).toList( ) + ", not mapped: "
				+ Arrays.stream( nonMapped ).map( id ).toList( ) );
	}
}
