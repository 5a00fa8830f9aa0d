package com.obvivio.oda.consumer.helper;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.consumer.helper.OdaDriver;
import org.eclipse.datatools.connectivity.oda.util.manifest.ExtensionManifest;

/**
 * Adds no behavior of its own; every call goes to the inherited OdaDriver implementation.
 */
public class OdaComDriver extends OdaDriver
{
	/**
	 * Constructor accepting a runtime driver configuration definition
	 * @param driverConfig driver configuration definition
	 * @throws OdaException
	 */
	public OdaComDriver( ExtensionManifest driverConfig )
			throws OdaException
	{
		super( driverConfig );
	}

}
