package com.selnotec.domain.model.common;

/**
 * The kinds of expression the application parses: Quartz cron expressions and filter queries (Lucene
 * classic query syntax).
 */
public enum ExpressionType
{
  CRON, FILTER_QUERY
}
