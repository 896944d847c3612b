package com.selnotec.core.customization.gui;

import com.selnotec.domain.model.customization.navigation.NavigationPanel;

/**
 * Customizations of the GUI read from the customization directory, with the defaults shipped in
 * the application.
 */
public interface IGuiCustomizationService
{
  /**
   * @return the navigation panel definition, a new instance on every call (callers may change it)
   */
  NavigationPanel getNavigationPanelDefinition ();
}
