/*
 * Checks the plug-in's lifecycle inside the shared Equinox host. While the bundle is active,
 * Activator.getDefault returns the plug-in, and the test expects that stopping the bundle clears
 * it and makes FilterMappingExplorer hand out a new instance afterwards.
 */
package com.obvivio.oda.consumer.helper;

import static org.junit.jupiter.api.Assertions.*;

import com.obvivio.oda.consumer.helper.host.InEquinox;
import com.obvivio.oda.consumer.helper.spec.manifest.FilterMappingExplorer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.Bundle;

@ExtendWith( InEquinox.class )
class ActivatorTest
{
	@Test
	void frameworkStartsAndStopsThePlugin( ) throws Exception
	{
		Activator plugin = Activator.getDefault( );
		assertNotNull( plugin );
		Bundle bundle = plugin.getBundle( );
		assertEquals( Activator.PLUGIN_ID, bundle.getSymbolicName( ) );
		assertEquals( Bundle.ACTIVE, bundle.getState( ) );

		// Keep the instance from before the stop so the test can tell whether getInstance hands
		// out a different one once the plug-in has stopped.
		FilterMappingExplorer explorer = FilterMappingExplorer.getInstance( );
		bundle.stop( );
		try
		{
			assertNull( Activator.getDefault( ) );
			assertNotSame( explorer, FilterMappingExplorer.getInstance( ) );
		}
		finally
		{
			// The restart sits in finally so the bundle is active again even if an assertion
			// fails, because later test classes share this host.
			bundle.start( Bundle.START_TRANSIENT );
		}
		assertNotNull( Activator.getDefault( ) );
	}
}
