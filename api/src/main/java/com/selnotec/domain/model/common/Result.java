package com.selnotec.domain.model.common;

/**
 * The outcome of an operation.
 */
public enum Result
{
  SUCCESS, FAILURE
}
