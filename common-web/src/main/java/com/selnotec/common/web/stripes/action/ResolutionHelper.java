package com.selnotec.common.web.stripes.action;

import net.sourceforge.stripes.action.ForwardResolution;
import net.sourceforge.stripes.action.Resolution;

/**
 * Creates the Stripes resolutions that action beans return.
 */
public class ResolutionHelper
{
    /**
     * Returns a resolution that forwards the request to the given path (e.g. a JSP).
     *
     * @param path path within the web application, starting with {@code /}.
     * @return the forward resolution.
     */
    public Resolution forward( String path )
    {
        return new ForwardResolution( path );
    }
}
