/*
 * A serializable bean with three strings that describe the running Java virtual machine: runtime
 * version, VM name and VM vendor. Each is stored exactly as given, with no parsing, and stays null
 * until its setter runs.
 */
package com.selnotec.domain.model.deployment;

import java.io.Serializable;

/**
 * The Java virtual machine.
 */
public class JvmInfo
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String runtimeVersion;
  private String vmName;
  private String vmVendor;

  public String getRuntimeVersion ()
  {
    return runtimeVersion;
  }

  public void setRuntimeVersion ( String runtimeVersion )
  {
    this.runtimeVersion = runtimeVersion;
  }

  public String getVmName ()
  {
    return vmName;
  }

  public void setVmName ( String vmName )
  {
    this.vmName = vmName;
  }

  public String getVmVendor ()
  {
    return vmVendor;
  }

  public void setVmVendor ( String vmVendor )
  {
    this.vmVendor = vmVendor;
  }
}
