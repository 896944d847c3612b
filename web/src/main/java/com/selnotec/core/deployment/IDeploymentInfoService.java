package com.selnotec.core.deployment;

import com.selnotec.domain.model.deployment.DeploymentInfo;

/**
 * Information about where the application runs.
 */
public interface IDeploymentInfoService
{
  DeploymentInfo getDeploymentInfo ();
}
