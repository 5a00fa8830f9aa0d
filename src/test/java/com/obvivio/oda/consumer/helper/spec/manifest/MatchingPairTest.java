/*
 * Builds matching pairs directly from the sample's invalid mapping contribution, whose children
 * each break one rule. Each construction must throw an OdaException whose message contains given
 * pieces: the missing provider expression, a negation on LessThan, or the name of the missing
 * attribute.
 */
package com.obvivio.oda.consumer.helper.spec.manifest;

import static com.obvivio.oda.consumer.helper.spec.manifest.MappingExplorersTest.RESULT_SET_ID;
import static org.junit.jupiter.api.Assertions.*;

import com.obvivio.oda.consumer.helper.host.InEquinox;
import com.obvivio.oda.consumer.helper.internal.spec.manifest.ExpressionMappingHelper;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.function.Executable;

/**
 * The checks of a matching pair, on the pairs of the sample's invalid contribution, each of which
 * breaks one rule.
 */
@ExtendWith( InEquinox.class )
class MatchingPairTest
{
	/**
	 * The children of the contribution's first element, taken in order; the tests rely on each
	 * index holding a particular broken pair.
	 */
	private static IConfigurationElement[] invalidPairs( )
	{
		return Platform.getExtensionRegistry( ).getExtension(
				ExpressionMappingHelper.COM_ODA_EXPR_MAP_EXT_POINT, "com.obvivio.oda.sample.invalidMappings" )
				.getConfigurationElements( )[0].getChildren( );
	}

	@Test
	void pairsBreakingARuleAreRejectedWithTheirMessage( )
	{
		IConfigurationElement[] pairs = invalidPairs( );
		// The full expected sentence is checked, naming the extension and the id Like that it does
		// not define.
		assertRejected( ( ) -> new MatchingFilterPair( pairs[0], RESULT_SET_ID ),
				RESULT_SET_ID + " defines no provider expression with the id Like" );
		assertRejected( ( ) -> new MatchingFilterPair( pairs[1], RESULT_SET_ID ),
				"negatesProviderExpression", "provider expression LessThan", RESULT_SET_ID );
		// Only the missing attribute's name is required to appear, not the full wording of the
		// message.
		assertRejected( ( ) -> new MatchingFilterPair( pairs[2], RESULT_SET_ID ),
				"attribute consumerExpressionId" );
		assertRejected( ( ) -> new MatchingAggregatePair( pairs[3], RESULT_SET_ID ),
				"attribute providerExpressionId" );
	}

	private static void assertRejected( Executable construction, String... parts )
	{
		// The message is passed to assertTrue so that a failed check shows the whole text that was
		// actually thrown.
		String message = assertThrows( OdaException.class, construction ).getMessage( );
		for( String part : parts )
			assertTrue( message.contains( part ), message );
	}
}
