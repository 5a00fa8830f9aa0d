/*
 * Checks the three mapping explorers against the sample plug-in. For the sample data set type
 * there is one result set extension, and the test expects these results for the sample consumer:
 * three filter mappings, two aggregate mappings, two function mappings and the definitions left
 * unmapped. Unknown ids should give the shared empty arrays, not new ones. An invalid contribution
 * should yield nothing without breaking the valid one. The pairs and sorted helpers turn the
 * results into string lists so whole results can be compared at once.
 */
package com.obvivio.oda.consumer.helper.spec.manifest;

import static com.obvivio.oda.consumer.helper.host.ConsumerExample.CONSUMER_ID;
import static com.obvivio.oda.consumer.helper.host.ConsumerExample.DATA_SET_ID;
import static com.obvivio.oda.consumer.helper.host.ConsumerExample.DATA_SOURCE_ID;
import static org.junit.jupiter.api.Assertions.*;

import com.obvivio.oda.consumer.helper.host.InEquinox;
import com.obvivio.oda.consumer.helper.internal.spec.manifest.ExpressionMappingHelper;
import com.obvivio.oda.consumer.helper.internal.spec.manifest.ExpressionMappingHelper.ConsumerProviderPair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.datatools.connectivity.oda.spec.manifest.AggregateDefinition;
import org.eclipse.datatools.connectivity.oda.spec.manifest.FilterExpressionDefinition;
import org.eclipse.datatools.connectivity.oda.spec.manifest.FunctionExpressionDefinition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The three explorers over the sample plug-in's contributions.
 */
@ExtendWith( InEquinox.class )
class MappingExplorersTest
{
	/**
	 * The sample's only result set extension, which MatchingPairTest also uses when it builds
	 * pairs.
	 */
	static final String RESULT_SET_ID = "com.obvivio.oda.sample.resultSet";
	static final String OTHER_CONSUMER_ID = "com.obvivio.oda.sample.otherConsumer";

	/**
	 * Each field calls getInstance as the test instance is built, so a test sees the instances
	 * current at that moment.
	 */
	private final FilterMappingExplorer m_filters = FilterMappingExplorer.getInstance( );
	private final AggregateMappingExplorer m_aggregates = AggregateMappingExplorer.getInstance( );
	private final ScalarFunctionMappingExplorer m_functions =
			ScalarFunctionMappingExplorer.getInstance( );

	@Test
	void resultSetExtensionsOfADataSetType( ) throws Exception
	{
		assertArrayEquals( new String[] { RESULT_SET_ID },
				m_filters.getProviderExtensionIds( DATA_SOURCE_ID, DATA_SET_ID ) );
	}

	@Test
	void dataSourceIdThatIsEmptyOrUnknown( ) throws Exception
	{
		// An empty data source id is expected to throw, while an unknown one only gives an empty
		// array.
		assertThrows( IllegalArgumentException.class,
				( ) -> m_filters.getProviderExtensionIds( "", DATA_SET_ID ) );
		assertEquals( 0, m_filters.getProviderExtensionIds( "no.such.dataSource", DATA_SET_ID ).length );
	}

	@Test
	void filterMappings( ) throws Exception
	{
		assertArrayEquals( new String[] { RESULT_SET_ID },
				m_filters.getMappedProviderExtensionIds( CONSUMER_ID ) );
		// Three consumer filters map to two provider expressions: eq and ne both map to Equals,
		// and ne maps to it negated.
		List<String> all = List.of( "eq=Equals", "ne=!Equals", "lt=LessThan" );
		assertEquals( all, pairs( m_filters.getFilterExpressionMappings( CONSUMER_ID,
				RESULT_SET_ID ) ) );
		// The provider id is given in mixed case and still matches both mappings to Equals, so
		// this lookup must ignore case.
		assertEquals( List.of( "eq=Equals", "ne=!Equals" ), pairs( m_filters
				.getProviderExpressionMappings( CONSUMER_ID, RESULT_SET_ID, "eQUALS" ) ) );

		// Provider mappings include IsNull, which no consumer expression maps to, so its consumer
		// id prints as null. Equals appears once for each consumer expression mapped to it.
		assertEquals( List.of( "Equals:eq", "Equals:ne", "IsNull:null", "LessThan:lt" ),
				sorted( m_filters.getProviderMappings( CONSUMER_ID, RESULT_SET_ID ),
						m -> m.getId( ) + ":" + ( m.isMappableToConsumerExpression( )
								? m.getMappingInfo( ).getConsumerExpressionId( ) : null ) ) );
		// Mapped definitions are listed once for each mapping, so Equals appears twice here.
		assertEquals( List.of( "Equals", "Equals", "LessThan" ), sorted( m_filters
				.getMappedProviderDefinitions( CONSUMER_ID, RESULT_SET_ID ),
				FilterExpressionDefinition::getId ) );
		assertEquals( List.of( "IsNull" ), sorted( m_filters.getNonMappedProviderDefinitions(
				CONSUMER_ID, RESULT_SET_ID ), FilterExpressionDefinition::getId ) );

		// After refresh, the same mappings must come back in the same order.
		m_filters.refresh( );
		assertEquals( all, pairs( m_filters.getFilterExpressionMappings( CONSUMER_ID,
				RESULT_SET_ID ) ) );
	}

	@Test
	void aggregateMappings( ) throws Exception
	{
		assertEquals( List.of( "COUNT=Count", "SUM=Sum" ), pairs( m_aggregates
				.getAggregateExpressionMappings( CONSUMER_ID, RESULT_SET_ID ) ) );
		assertEquals( List.of( "Count", "Sum" ), sorted( m_aggregates.getMappedProviderDefinitions(
				CONSUMER_ID, RESULT_SET_ID ), AggregateDefinition::getId ) );
		assertEquals( List.of( "Max" ), sorted( m_aggregates.getNonMappedProviderDefinitions(
				CONSUMER_ID, RESULT_SET_ID ), AggregateDefinition::getId ) );
	}

	@Test
	void scalarFunctionMappings( ) throws Exception
	{
		// This list is not sorted, so the test expects the mappings in the order they are
		// contributed: TRIM first, then CONCAT.
		assertEquals( List.of( "TRIM=Trim", "CONCAT=Concat" ), pairs( m_functions
				.getFunctionExpressionMappings( CONSUMER_ID, RESULT_SET_ID ) ) );
		// DTP hands the function definitions back in no fixed order.
		assertEquals( List.of( "Concat", "Trim" ), sorted( m_functions.getMappedProviderDefinitions(
				CONSUMER_ID, RESULT_SET_ID ), FunctionExpressionDefinition::getId ) );
		assertEquals( List.of( "Upper" ), sorted( m_functions.getNonMappedProviderDefinitions(
				CONSUMER_ID, RESULT_SET_ID ), FunctionExpressionDefinition::getId ) );
	}

	/**
	 * assertSame checks identity, so each explorer must return its kind's shared empty constant
	 * rather than a new empty array.
	 */
	@Test
	void unknownConsumerOrExtensionGivesTheSharedEmptyArrays( )
	{
		assertEquals( 0, m_filters.getMappedProviderExtensionIds( "no.such.consumer" ).length );
		assertSame( ExpressionMappingHelper.EMPTY_MATCHING_FILTER_EXPRESSIONS,
				m_filters.getFilterExpressionMappings( "no.such.consumer", RESULT_SET_ID ) );
		assertSame( ExpressionMappingHelper.EMPTY_MATCHING_FILTER_EXPRESSIONS,
				m_filters.getProviderExpressionMappings( CONSUMER_ID, "no.such.extension", "Equals" ) );
		assertSame( ExpressionMappingHelper.EMPTY_MATCHING_AGGREGATE_EXPRESSIONS,
				m_aggregates.getAggregateExpressionMappings( CONSUMER_ID, "no.such.extension" ) );
		assertSame( ExpressionMappingHelper.EMPTY_MATCHING_AGGREGATE_EXPRESSIONS,
				m_aggregates.getProviderExpressionMappings( "no.such.consumer", RESULT_SET_ID, "Sum" ) );
		assertSame( ExpressionMappingHelper.EMPTY_MATCHING_FUNCTION_EXPRESSIONS,
				m_functions.getFunctionExpressionMappings( "no.such.consumer", RESULT_SET_ID ) );
		assertSame( ExpressionMappingHelper.EMPTY_MATCHING_FUNCTION_EXPRESSIONS,
				m_functions.getProviderExpressionMappings( CONSUMER_ID, "no.such.extension", "Trim" ) );
	}

	@Test
	void invalidContributionIsSkippedAndTheValidOneStillLoads( )
	{
		// The other consumer's mappings come from the invalid contribution, so it gets no
		// extensions and no aggregate mappings.
		assertEquals( 0, m_filters.getMappedProviderExtensionIds( OTHER_CONSUMER_ID ).length );
		assertEquals( 0, m_aggregates.getAggregateExpressionMappings( OTHER_CONSUMER_ID,
				RESULT_SET_ID ).length );
		// The sample consumer keeps its full counts of three filters and two aggregates, so the
		// invalid contribution does not stop the valid one from loading.
		assertEquals( 3, m_filters.getFilterExpressionMappings( CONSUMER_ID, RESULT_SET_ID ).length );
		assertEquals( 2, m_aggregates.getAggregateExpressionMappings( CONSUMER_ID,
				RESULT_SET_ID ).length );
	}

	@Test
	void mappingsAreFoundByANewPairWithTheSameIdsInAnyCase( )
	{
		// The test fills a map directly through the helper rather than through an explorer, so it
		// checks how the map keys match.
		Map<ConsumerProviderPair,List<MatchingScalarFunctionPair>> mappings = new HashMap<>( );
		ExpressionMappingHelper.addAllFunctionMapExtensions( mappings );
		// The lookup key is built with the consumer id in upper case, so ConsumerProviderPair's
		// equality and hashing must ignore the case of that id.
		assertEquals( List.of( "TRIM=Trim", "CONCAT=Concat" ), pairs( mappings.get(
				new ConsumerProviderPair( CONSUMER_ID.toUpperCase( ), RESULT_SET_ID ) )
				.toArray( new MatchingPairBase[0] ) ) );
	}

	/**
	 * Each pair as "consumer=provider", with "!" before a negated provider expression.
	 */
	private static List<String> pairs( MatchingPairBase[] pairs )
	{
		// Only filter pairs can be negated, so other pair types never get the "!" prefix;
		// ne=!Equals is an example.
		return Arrays.stream( pairs ).map( p -> p.getConsumerExpressionId( ) + "="
				+ ( p instanceof MatchingFilterPair filter && filter.mapsToNegatedProviderExpression( )
						? "!" : "" ) + p.getProviderExpressionId( ) ).toList( );
	}

	private static <T> List<String> sorted( T[] items, Function<T,String> id )
	{
		// Sorting the ids removes any dependence on the order in which definitions are returned.
		return Arrays.stream( items ).map( id ).sorted( ).toList( );
	}
}
