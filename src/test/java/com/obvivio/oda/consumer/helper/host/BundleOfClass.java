package com.obvivio.oda.consumer.helper.host;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Tells FrameworkUtil which installed bundle holds a class. With boot delegation every class is
 * loaded by the application class loader, so Equinox can't tell by itself; Eclipse code that asks
 * (equinox.common's activator, the registry's translation of plugin.properties) needs the answer.
 */
public class BundleOfClass implements FrameworkUtilHelper
{
	@Override
	public Optional<Bundle> getBundle( Class<?> classFromBundle )
	{
		BundleContext context = EquinoxHost.context( );
		if( context == null )
			return Optional.empty( );
		String entry = classFromBundle.getName( ).replace( '.', '/' ) + ".class";
		for( Bundle bundle : context.getBundles( ) )
		{
			if( bundle.getBundleId( ) != 0 && bundle.getEntry( entry ) != null )
				return Optional.of( bundle );
		}
		return Optional.empty( );
	}
}
