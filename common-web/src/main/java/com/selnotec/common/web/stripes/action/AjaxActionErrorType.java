package com.selnotec.common.web.stripes.action;

/**
 * Kind of error reported in the {@code errorType} attribute of a failed AJAX (JSON) response.
 */
public enum AjaxActionErrorType
{
    /** Unexpected exception. */
    EXCEPTION,
    /** Expected application error with a localized message. */
    APPLICATION,
    /** The user is not authenticated. */
    AUTHENTICATION,
    /** The user lacks the required permissions. */
    AUTHORIZATION,
    /** Invalid request field values. */
    VALIDATION
}
