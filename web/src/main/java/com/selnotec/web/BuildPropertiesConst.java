/*
 * Collects the string keys under which build and project information is looked up, as constants on
 * an interface. Interface fields are implicitly public, static and final, so code can refer to a
 * key such as BUILD_VERSION directly. Code can also implement the interface to use the names
 * unqualified; only key names are held here, no values.
 */
package com.selnotec.web;

/**
 * Defines constants for names of build properties.
 *
 */
public interface BuildPropertiesConst
{
  String BUILD_ARTIFACT_ID = "build.artifactId";
  String BUILD_COPYRIGHT_YEAR = "build.copyright.year";
  String BUILD_DATE = "build.date";
  String BUILD_DATE_PATTERN = "build.date.pattern";
  String BUILD_GROUP_ID = "build.groupId";
  String BUILD_HOST_NAME = "build.host.name";
  String BUILD_JAVA_COMPILER = "build.java.compiler";
  String BUILD_JAVA_VENDOR = "build.java.vendor";
  String BUILD_JAVA_RUNTIME_VERSION = "java.runtime.version";
  String BUILD_JAVA_RUNTIME_NAME = "build.java.runtime.name";
  String BUILD_JAVA_VM = "build.java.vm";
  String BUILD_MAVEN_EXECUTION_GOALS = "build.maven.execution.goals";
  String BUILD_MAVEN_EXECUTION_IS_ROOT = "build.maven.execution.isRoot";
  String BUILD_MAVEN_EXECUTION_PROFILES_ACTIVE = "build.maven.execution.profiles.active";
  String BUILD_MAVEN_EXECUTION_PROJECT = "build.maven.execution.project";
  String BUILD_MAVEN_VERSION = "build.maven.version";
  String BUILD_OS_ARCH = "build.os.arch";
  String BUILD_OS_NAME = "build.os.name";
  String BUILD_OS_VERSION = "build.os.version";
  String BUILD_TIMESTAMP_MILLIS = "build.timestamp.millis";
  String BUILD_USER = "build.user";
  String BUILD_VERSION = "build.version";
  String BUILD_VERSION_FULL = "build.version.full";
  String BUILD_YEAR = "build.year";
  /**
   * From here on the keys use the project. and vendor. prefixes instead of build.
   */
  String PROJECT_NAME = "project.name";
  String PROJECT_ORGANIZATION_NAME = "project.organization.name";
  String PROJECT_ORGANIZATION_URL = "project.organization.url";
  String PROJECT_VERSION = "project.version";
  String VENDOR_ID = "vendor.id";
}
