package com.obvivio.oda.consumer.helper.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts the plug-in's host, Equinox, in this JVM, with the bundles that the plug-in needs, this
 * plug-in (target/classes) and the sample data source plug-in (src/test/resources/sample-plugin).
 */
public final class EquinoxHost
{
	private static final Set<String> HOST_BUNDLES = Set.of( "org.eclipse.equinox.common",
			"org.eclipse.core.jobs", "org.eclipse.equinox.registry",
			"org.eclipse.equinox.preferences", "org.osgi.service.prefs",
			"org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime",
			"org.apache.felix.scr", "org.osgi.service.component", "org.osgi.util.promise",
			"org.osgi.util.function", "com.ibm.icu", "org.eclipse.datatools.connectivity.oda",
			"org.eclipse.datatools.connectivity.oda.consumer",
			"org.eclipse.datatools.connectivity.oda.flatfile", "com.obvivio.oda.consumer.helper" );

	private static volatile BundleContext sm_context;

	private EquinoxHost( )
	{
	}

	/**
	 * Starts the framework, then installs and starts the bundles found on the class path and the
	 * sample plug-in.
	 */
	public static synchronized BundleContext start( ) throws Exception
	{
		Map<String,String> props = new HashMap<String,String>( );
		props.put( "osgi.configuration.area", new File( "target/equinox" ).getAbsolutePath( ) );
		props.put( "osgi.clean", "true" );
		props.put( "osgi.noShutdown", "true" );
		props.put( "eclipse.ignoreApp", "true" );
		// Bundles load every class through the application class loader, so this code and the
		// bundles share one copy of each class.
		props.put( "osgi.parentClassloader", "app" );
		props.put( "org.osgi.framework.bootdelegation", "*" );
		EclipseStarter.setInitialProperties( props );
		BundleContext context = EclipseStarter.startup( new String[0], null );

		List<Bundle> bundles = new ArrayList<Bundle>( );
		for( String entry : System.getProperty( "java.class.path" ).split( File.pathSeparator ) )
		{
			File file = new File( entry );
			if( HOST_BUNDLES.contains( symbolicName( file ) ) )
				bundles.add( context.installBundle( "reference:" + file.toURI( ) ) );
		}
		bundles.add( context.installBundle( "reference:" + sampleFolder( ).toURI( ) ) );
		sm_context = context;
		for( Bundle bundle : bundles )
			bundle.start( Bundle.START_TRANSIENT );
		return context;
	}

	/**
	 * Stops the framework and all its bundles.
	 */
	public static synchronized void stop( ) throws Exception
	{
		EclipseStarter.shutdown( );
		sm_context = null;
	}

	/**
	 * @return the running framework's context; null when it is not running
	 */
	public static BundleContext context( )
	{
		return sm_context;
	}

	/**
	 * @return the folder of the sample data source plug-in, which also holds its CSV file
	 */
	public static File sampleFolder( ) throws URISyntaxException
	{
		return new File( EquinoxHost.class.getResource( "/sample-plugin/plugin.xml" ).toURI( ) )
				.getParentFile( );
	}

	private static String symbolicName( File file ) throws IOException
	{
		Manifest manifest = null;
		if( file.isDirectory( ) )
		{
			File mf = new File( file, "META-INF/MANIFEST.MF" );
			if( mf.isFile( ) )
				try( InputStream in = new FileInputStream( mf ) )
				{
					manifest = new Manifest( in );
				}
		}
		else if( file.isFile( ) )
			try( JarFile jar = new JarFile( file ) )
			{
				manifest = jar.getManifest( );
			}
		String name = manifest == null ? null
				: manifest.getMainAttributes( ).getValue( "Bundle-SymbolicName" );
		return name == null ? "" : name.split( ";" )[0].trim( );
	}
}
