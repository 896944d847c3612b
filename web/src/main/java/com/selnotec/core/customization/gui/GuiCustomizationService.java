package com.selnotec.core.customization.gui;

import com.selnotec.api.web.initializer.IApplicationInitializer;
import com.selnotec.domain.model.customization.navigation.NavigationPanel;
import com.selnotec.license.v1_0.ILicensedProductFeatures;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IGuiCustomizationService} that reads the navigation panel definition from
 * navigation-panel.xml in the customization directory if that file exists and the licence feature
 * General/Customization allows, else from the default
 * class path resource /customization/navigation-panel.xml. The definition is read on every call,
 * so each caller gets its own instance and changes to the file apply without a restart.
 */
public class GuiCustomizationService
  implements IGuiCustomizationService
{
  private static final Logger log = LoggerFactory.getLogger ( GuiCustomizationService.class );

  private static final String NAVIGATION_PANEL_FILE = "navigation-panel.xml";
  private static final String DEFAULT_NAVIGATION_PANEL_RESOURCE = "/customization/" + NAVIGATION_PANEL_FILE;

  private final JAXBContext navigationPanelContext;
  private IApplicationInitializer applicationInitializer;
  private ILicensedProductFeatures licensedProductFeatures;

  public GuiCustomizationService ()
  {
    try
    {
      navigationPanelContext = JAXBContext.newInstance ( NavigationPanel.class );
    }
    catch ( JAXBException e )
    {
      throw new IllegalStateException ( "Cannot create the JAXB context of the navigation panel.", e );
    }
  }

  public void setApplicationInitializer ( IApplicationInitializer applicationInitializer )
  {
    this.applicationInitializer = applicationInitializer;
  }

  public void setLicensedProductFeatures ( ILicensedProductFeatures licensedProductFeatures )
  {
    this.licensedProductFeatures = licensedProductFeatures;
  }

  @Override
  public NavigationPanel getNavigationPanelDefinition ()
  {
    URL source = getNavigationPanelSource ();
    Object definition;
    try
    {
      definition = navigationPanelContext.createUnmarshaller ().unmarshal ( source );
    }
    catch ( JAXBException e )
    {
      throw new IllegalStateException ( "Error reading the navigation panel definition: " + source, e );
    }

    if ( !( definition instanceof NavigationPanel ) )
    {
      throw new IllegalStateException ( "No navigationPanel root element in: " + source );
    }
    return (NavigationPanel) definition;
  }

  /**
   * @return the file of the customization directory if it exists and is licensed, else the default
   *         resource
   */
  private URL getNavigationPanelSource ()
  {
    File customizationDir = applicationInitializer.getCustomizationDir ();
    if ( customizationDir != null && licensedProductFeatures.isFeatureEnabled ( "General", "Customization" ) )
    {
      File customFile = new File ( customizationDir, NAVIGATION_PANEL_FILE );
      if ( customFile.isFile () )
      {
        log.debug ( "Reading the navigation panel definition from: {}", customFile.getAbsolutePath () );
        try
        {
          return customFile.toURI ().toURL ();
        }
        catch ( MalformedURLException e )
        {
          throw new IllegalStateException ( "Cannot read: " + customFile.getAbsolutePath (), e );
        }
      }
    }

    URL defaultResource = GuiCustomizationService.class.getResource ( DEFAULT_NAVIGATION_PANEL_RESOURCE );
    if ( defaultResource == null )
    {
      throw new IllegalStateException ( "Missing class path resource: " + DEFAULT_NAVIGATION_PANEL_RESOURCE );
    }
    return defaultResource;
  }
}
