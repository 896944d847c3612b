package com.selnotec.license.v1_0.impl.product;

import com.selnotec.license.v1_0.domain.FeatureSet;
import com.selnotec.license.v1_0.domain.Product;

import java.util.List;

/**
 * Supplies the feature sets that a product's edition grants before the licence key's own feature sets are applied.
 */
public interface EditionFeatureSource
{
  /**
   * Returns the feature sets of the product's edition.
   *
   * @param product the licensed product.
   * @return the edition's feature sets, or null for an unknown edition.
   */
  List<FeatureSet> getFeatureSets( Product product );
}
