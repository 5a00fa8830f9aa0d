package com.obvivio.oda.consumer.helper;

import com.obvivio.oda.consumer.helper.spec.manifest.FilterMappingExplorer;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
* The activator class controls the plug-in life cycle
*/
public class Activator extends Plugin
{
	/**
	 * Bundle id of this plug-in, kept equal to its package name.
	 */
	public static final String PLUGIN_ID = "com.obvivio.oda.consumer.helper";//$NON-NLS-1$

	private static Activator sm_plugin;

	public void start( BundleContext context ) throws Exception
	{
		super.start( context );
		// Set only after the superclass start completes, so getDefault returns null until the
		// bundle has started.
		sm_plugin = this;
	}

	public void stop( BundleContext context ) throws Exception
	{
		// Drops the filter mapping explorer singleton before this instance is cleared and the
		// bundle stops.
		FilterMappingExplorer.releaseInstance( );
		sm_plugin = null;
		super.stop( context );
	}

	/**
	 * @return Returns the default plugin instance.
	 */
	public static Activator getDefault( )
	{
		return sm_plugin;
	}
	
}
