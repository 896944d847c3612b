package com.selnotec.common.web.stripes.action;

/**
 * Unchecked exception thrown by action beans when a request cannot be carried out.
 */
public class ActionException
    extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message detail message.
     */
    public ActionException( String message )
    {
        super( message );
    }

    /**
     * @param message detail message.
     * @param cause   cause of the exception.
     */
    public ActionException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
