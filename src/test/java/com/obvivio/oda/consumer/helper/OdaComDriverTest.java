/*
 * Runs the example consumer's flat-file query and checks the rows that OdaComDriver reads back.
 */
package com.obvivio.oda.consumer.helper;

import static org.junit.jupiter.api.Assertions.*;

import com.obvivio.oda.consumer.helper.host.ConsumerExample;
import com.obvivio.oda.consumer.helper.host.InEquinox;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith( InEquinox.class )
class OdaComDriverTest
{
	@Test
	void queryOverTheFlatFileDriverReturnsTheCsvRows( ) throws Exception
	{
		// Each expected row is the name, a comma and a space, then the age read as an int, in file
		// order.
		assertEquals( List.of( "Ada, 36", "Grace, 45", "Linus, 28" ), ConsumerExample.readPeople( ) );
	}
}
