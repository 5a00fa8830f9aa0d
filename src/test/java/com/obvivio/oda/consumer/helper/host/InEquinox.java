package com.obvivio.oda.consumer.helper.host;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Runs a test class in the host: Equinox is started once for the whole test run, with the plug-in
 * and the sample plug-in, and stopped when the run ends.
 */
public class InEquinox implements BeforeAllCallback
{
	@Override
	public void beforeAll( ExtensionContext context )
	{
		context.getRoot( ).getStore( ExtensionContext.Namespace.GLOBAL ).getOrComputeIfAbsent(
				EquinoxHost.class, key -> {
					try
					{
						EquinoxHost.start( );
					}
					catch( Exception ex )
					{
						throw new IllegalStateException( ex );
					}
					return (AutoCloseable) EquinoxHost::stop;
				} );
	}
}
