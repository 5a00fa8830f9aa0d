/*
 * Holds localized message text in static fields, which NLS fills from the named bundle when the
 * class loads.
 */
package com.obvivio.oda.consumer.helper.nls;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.obvivio.oda.consumer.helper.nls.messages";//$NON-NLS-1$

    static
    {
        // Runs once at class load, matching each public static field below to the bundle key of
        // the same name.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages()
    {

    }

    public static String matchingExpression_InvalidExprId;
    public static String matchingExpression_MissingConfigAttrValue;
    public static String matchingExpression_NonNegatableExpr;
}
