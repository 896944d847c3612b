package com.selnotec.domain.model.common;

/**
 * The file formats tabular data such as the execution history is exported to.
 */
public enum TabularDataExportFormat
{
  /**
   * Comma-separated values (RFC 4180), UTF-8, with a header line.
   */
  CSV
}
