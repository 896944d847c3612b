/*
 * Maps each product edition to a fixed catalogue of licensed feature sets, so a license can be
 * checked against what its edition allows. The catalogue is built once in a static initializer
 * when the class loads, and it is only read afterwards. The map holds three editions, each with a
 * "General" set holding one connection flag and a "Quartz" set of scheduling limits and switches.
 * A lookup turns the product's edition value into an enum constant and hands back the matching
 * list of sets.
 */
package com.selnotec.license.v1_0.impl.product.selnotec.features;

import com.selnotec.license.v1_0.domain.Feature;
import com.selnotec.license.v1_0.domain.FeatureSet;
import com.selnotec.license.v1_0.domain.FeatureType;
import com.selnotec.license.v1_0.domain.Product;
import com.selnotec.license.v1_0.impl.product.EditionFeatureSource;
import com.selnotec.license.v1_0.impl.product.selnotec.ProductEdition;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the edition feature source for the Quartz product, answering from a table built once
 * rather than computing features per call.
 */
public class QuartzFeatureProvider implements EditionFeatureSource
{
  /**
   * Keyed by edition; each value is an ordered list holding the "General" set first and the
   * "Quartz" set second, and that order follows from the add calls below.
   */
  private static final Map<ProductEdition, List<FeatureSet>> featureSetsByEdition;

  /**
   * Runs once per class load, before any call to getFeatureSets, so the map is fully filled by the
   * time any lookup happens.
   */
  static
  {
    // An EnumMap keeps its keys in enum declaration order and returns null from get for any
    // edition that was never put.
    featureSetsByEdition = new EnumMap<>( ProductEdition.class );

    // The empty list must be put before the get(...).add(...) calls below, since get on an absent
    // key returns null and the add would then throw a NullPointerException.
    featureSetsByEdition.put( ProductEdition.LITE, new ArrayList<>() );
    // LITE turns the connection flag off; the feature value is always the text "false" or "true",
    // even for BOOLEAN types, so whatever reads it parses the string.
    featureSetsByEdition.get( ProductEdition.LITE )
        .add( new FeatureSet()
                 .withId( "General" )
                 .withFeature( new Feature()
                                   .withId( "ConnectionService" )
                                   .withType( FeatureType.BOOLEAN )
                                   .withValue( "false" ) ) );

    // LITE caps scheduling with numeric limits (10 jobs per scheduler, 5 triggers per job) and
    // sets every one of the ten boolean Quartz switches to "false", giving twelve features in all.
    featureSetsByEdition.get( ProductEdition.LITE )
        .add( new FeatureSet()
                  .withId( "Quartz" )
                  .withFeature(
                      new Feature()
                          .withId( "MaxJobsPerScheduler" )
                          .withType( FeatureType.INTEGER )
                          .withValue( "10" ),
                      new Feature()
                          .withId( "MaxTriggersPerJob" )
                          .withType( FeatureType.INTEGER )
                          .withValue( "5" ),
                      new Feature()
                          .withId( "ExecutionHistory" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" ),
                      new Feature()
                          .withId( "PlannedJobExecutions" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" ),
                      new Feature()
                          .withId( "ExecutionNotifications" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" ),
                      new Feature()
                          .withId( "PollMonitoring" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" ),
                      new Feature()
                          .withId( "ExecutionStatistics" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" ),
                      new Feature()
                          .withId( "JobChaining" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" ),
                      new Feature()
                          .withId( "QuartzService" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" ),
                      new Feature()
                          .withId( "QuartzExecHistoryService" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" ),
                      new Feature()
                          .withId( "QuartzExecNotificationRuleService" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" ),
                      new Feature()
                          .withId( "QuartzJobChainService" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" )
                  )
        );


    // STANDARD gets its own list and new FeatureSet and Feature objects instead of sharing LITE's,
    // so the editions hold no common instances.
    featureSetsByEdition.put( ProductEdition.STANDARD, new ArrayList<>() );
    featureSetsByEdition.get( ProductEdition.STANDARD )
        .add( new FeatureSet()
                  .withId( "General" )
                  .withFeature( new Feature()
                                    .withId( "ConnectionService" )
                                    .withType( FeatureType.BOOLEAN )
                                    .withValue( "true" ) ) );

    // STANDARD lists eleven Quartz features and has no ExecutionHistory entry, unlike LITE and
    // ENTERPRISE, which list twelve. Its two INTEGER features carry the word "unlimited" instead
    // of a number, and it enables only PlannedJobExecutions and PollMonitoring among the switches.
    featureSetsByEdition.get( ProductEdition.STANDARD )
        .add( new FeatureSet()
                  .withId( "Quartz" )
                  .withFeature(
                      new Feature()
                          .withId( "MaxJobsPerScheduler" )
                          .withType( FeatureType.INTEGER )
                          .withValue( "unlimited" ),
                      new Feature()
                          .withId( "MaxTriggersPerJob" )
                          .withType( FeatureType.INTEGER )
                          .withValue( "unlimited" ),
                      new Feature()
                          .withId( "PlannedJobExecutions" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "true" ),
                      new Feature()
                          .withId( "ExecutionNotifications" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" ),
                      new Feature()
                          .withId( "PollMonitoring" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "true" ),
                      new Feature()
                          .withId( "ExecutionStatistics" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" ),
                      new Feature()
                          .withId( "JobChaining" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" ),
                      new Feature()
                          .withId( "QuartzService" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" ),
                      new Feature()
                          .withId( "QuartzExecHistoryService" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" ),
                      new Feature()
                          .withId( "QuartzExecNotificationRuleService" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" ),
                      new Feature()
                          .withId( "QuartzJobChainService" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "false" )
                  )
        );


    // ENTERPRISE follows the same two-set layout as the other editions: "General" first, then
    // "Quartz".
    featureSetsByEdition.put( ProductEdition.ENTERPRISE, new ArrayList<>() );
    featureSetsByEdition.get( ProductEdition.ENTERPRISE )
        .add( new FeatureSet()
                  .withId( "General" )
                  .withFeature( new Feature()
                                    .withId( "ConnectionService" )
                                    .withType( FeatureType.BOOLEAN )
                                    .withValue( "true" ) ) );

    // ENTERPRISE lists the same twelve Quartz features as LITE, with both INTEGER limits set to
    // "unlimited" and every boolean switch set to "true".
    featureSetsByEdition.get( ProductEdition.ENTERPRISE )
        .add( new FeatureSet()
                  .withId( "Quartz" )
                  .withFeature(
                      new Feature()
                          .withId( "MaxJobsPerScheduler" )
                          .withType( FeatureType.INTEGER )
                          .withValue( "unlimited" ),
                      new Feature()
                          .withId( "MaxTriggersPerJob" )
                          .withType( FeatureType.INTEGER )
                          .withValue( "unlimited" ),
                      new Feature()
                          .withId( "ExecutionHistory" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "true" ),
                      new Feature()
                          .withId( "PlannedJobExecutions" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "true" ),
                      new Feature()
                          .withId( "ExecutionNotifications" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "true" ),
                      new Feature()
                          .withId( "PollMonitoring" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "true" ),
                      new Feature()
                          .withId( "ExecutionStatistics" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "true" ),
                      new Feature()
                          .withId( "JobChaining" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "true" ),
                      new Feature()
                          .withId( "QuartzService" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "true" ),
                      new Feature()
                          .withId( "QuartzExecHistoryService" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "true" ),
                      new Feature()
                          .withId( "QuartzExecNotificationRuleService" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "true" ),
                      new Feature()
                          .withId( "QuartzJobChainService" )
                          .withType( FeatureType.BOOLEAN )
                          .withValue( "true" )
                  )
        );
  }

  /**
   * Returns the stored list itself, not a copy, so any change a caller makes to it or its sets is
   * seen by every later call for that edition.
   */
  @Override
  public List<FeatureSet> getFeatureSets( Product product )
  {
    // The edition text on the product decides the lookup key. For example, a product whose edition
    // converts to STANDARD gets the two STANDARD sets back. A product value is required, since
    // getEdition is called on it directly.
    ProductEdition edition = ProductEdition.fromValue( product.getEdition() );
    // Returns null for any edition constant that the static block did not put into the map.
    return featureSetsByEdition.get( edition );
  }
}
