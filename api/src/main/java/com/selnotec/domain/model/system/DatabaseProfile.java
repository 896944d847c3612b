package com.selnotec.domain.model.system;

/**
 * Database profiles the SelnoTec web application runs on. The names are the Spring profile names.
 */
public enum DatabaseProfile
{
  DB2, H2, MSSQL, MYSQL, MYSQL_INNODB, ORACLE8, ORACLE9, POSTGRES81, POSTGRES82
}
