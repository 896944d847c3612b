package com.selnotec.web.extjs.customization.gui;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.stripes.action.ActionException;
import com.selnotec.core.customization.gui.IGuiCustomizationService;
import com.selnotec.core.json.IJsonConverterService;
import com.selnotec.core.security.ISecurityService;
import com.selnotec.domain.model.customization.navigation.CustomFolderNode;
import com.selnotec.domain.model.customization.navigation.CustomLinkNode;
import com.selnotec.domain.model.customization.navigation.CustomNode;
import com.selnotec.domain.model.customization.navigation.CustomTab;
import com.selnotec.domain.model.customization.navigation.NavigationPanel;
import com.selnotec.domain.model.customization.navigation.Tab;
import com.selnotec.domain.model.customization.navigation.XTypeTab;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;
import com.selnotec.web.stripes.interceptor.session.TouchUserSession;

import java.util.Locale;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.RedirectResolution;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.util.UrlBuilder;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stripes Action that manages the navigation panel definition.
 *
 * @see com.selnotec.domain.model.customization.navigation.NavigationPanel
 */
@RequiresAuthentication(false)
@CheckLicense
@UrlBinding( "/customization/gui/NavigationPanel.action" )
public class NavigationPanelAction
  extends SelnoTecExtJsAjaxActionBase
{
  // ---< Class constants >------------------------------------------------------------------------------------------------

  private static final Logger log = LoggerFactory.getLogger( NavigationPanelAction.class );


  // ---< Instance variables >---------------------------------------------------------------------------------------------

  /**
   * This property is set by the Stripes framework and identifies the custom navigation link that a user clicked on.
   *
   * This property is not required and is not validated on the "getDefinition" handler.
   */
  @Validate( required = true, on = "click" )
  private String linkId;

  /**
   * A spring injected {@link IJsonConverterService} used to convert a navigation panel to a JSON structure expected by
   * ExtJS.
   */
  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * A spring injected {@link IGuiCustomizationService} used to fetch the entire navigation panel definition.
   */
  @SpringBean( "guiCustomizationService" )
  private IGuiCustomizationService guiCustomizationService;

  /**
   * A spring injected {@link ISecurityService} used to create an encrypted security token for logged-in users.
   */
  @SpringBean( "securityService" )
  private ISecurityService securityService;


  // ---< Public >---------------------------------------------------------------------------------------------------------

  /**
   * Handles the click event on a Custom Link. The method fetches the navigation panel definition and finds the
   * Custom Link with the supplied {@link #linkId}. Then, it determines the current user (if one is logged in) and
   * issues an HTTP redirect to the link URL.<br/>
   * <br/>
   * Users are redirected to the URL with a dynamically generated security token.
   *
   * @return A redirect to the Link URL.
   */
  @HandlesEvent( "click" )
  public Resolution onCustomLinkClick()
  {
    // The redirect target is read from the stored definition, never from the request, so the
    // browser supplies only linkId. The URLs sent by onGetDefinition point back to this handler,
    // not at the real link.
    NavigationPanel navigationPanelDefinition = guiCustomizationService.getNavigationPanelDefinition();
    CustomLinkNode customLinkNode = findCustomLinkNode( linkId, navigationPanelDefinition );

    // An unknown linkId, for example one whose link was removed after the panel was loaded, ends
    // the request with an ActionException instead of a redirect.
    if ( customLinkNode == null )
    {
      throw new ActionException( "Custom link node with ID: " + linkId + " not found." );
    }

    // create an encrypted security token for the principal and append it as a "st" query parameter to the URL
    String st = securityService.createEncryptedSecurityToken( getCurrentPrincipalName() );

    // note that we are intentionally not passing the current Stripes HTTP request parameters. we only pass the "st"
    // parameter containing the security token
    String targetUrl = new UrlBuilder( Locale.US, customLinkNode.getLink().getUrl(), false ).addParameter( "st", st ).toString();

    // With false the context path is not prepended, so the stored link URL is used as it stands
    // and may point to another host.
    return new RedirectResolution( targetUrl, false );
  }

  /**
   * ExtJS asks for the navigation panel definition from this handler. This method reads the definition and converts
   * it to JSON structure expected by ExtJS.<br/>
   * <br/>
   * During the conversion, ordinary links are changed to links with handlers (see {@link #onCustomLinkClick()}) in
   * order to support logged-in user authentication.
   *
   * @return A newly created JSON resolution containing navigation panel definition in JSON.
   */
  @TouchUserSession( false ) // don't update user session's last access timestamp
  @HandlesEvent( "getDefinition" )
  public Resolution onGetDefinition()
  {
    // The override step below changes this definition in place, so every custom link in the JSON
    // points at the click handler instead of its stored URL.
    NavigationPanel navigationPanelDefinition = guiCustomizationService.getNavigationPanelDefinition();
    overrideCustomLinkNodeUrls( navigationPanelDefinition );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    // Counts top-level tabs only, not nodes; for example, two tabs holding five links each give a
    // total of 2.
    jsRoot.put( "total", navigationPanelDefinition.getTab().size() );
    // Must run after overrideCustomLinkNodeUrls, otherwise the converted tabs would carry the
    // stored link URLs.
    jsRoot.put( "data", jsonConverterService.convertTabList( navigationPanelDefinition.getTab() ) );

    return createJsonResolution( jsRoot );
  }

  /**
   * {@link #linkId} setter required by the Stripes framework.
   *
   * @param linkId Custom Link ID.
   */
  public void setLinkId( String linkId )
  {
    this.linkId = linkId;
  }


  // ---< Private >--------------------------------------------------------------------------------------------------------

  /**
   * Given a navigation panel definition, this method finds the Custom Link Node with the supplied {@code linkId}.
   *
   * @param linkId Custom link Id.
   * @param navigationPanel Navigation panel definition.
   *
   * @return Custom Link Node or {@code null} if none was found.
   *
   * @param <T> Tab type.
   */
  private <T extends Tab> CustomLinkNode findCustomLinkNode( String linkId, NavigationPanel navigationPanel )
  {
    // Only a CustomTab can hold links. Any tab type other than CustomTab or XTypeTab aborts the
    // lookup, so a new Tab subclass must be handled here and in overrideCustomLinkNodeUrls alike.
    for ( Tab tab : navigationPanel.getTab() )
    {
      if ( tab instanceof CustomTab )
      {
        CustomTab customTab = ( CustomTab ) tab;

        for ( CustomNode customNode : customTab.getNode() )
        {
          // Depth-first search in tab and node order; if two links share an ID, the first one
          // reached wins.
          CustomLinkNode customLinkNode = findCustomLinkNode( linkId, customNode );
          if ( customLinkNode != null )
          {
            return customLinkNode;
          }
        }
      }
      else if ( tab instanceof XTypeTab )
      {
        // no recursion because  an XTypeTab cannot hold any sub-nodes
      }
      else
      {
        throw new ActionException( "Unexpected tab type: " + tab.getClass() );
      }
    }

    // Also reached for an empty tab list or tabs with no nodes.
    return null;
  }


  /**
   * Given a custom node, this method finds the Custom Link Node with the supplied {@code linkId}. Custom nodes are
   * recursively traversed.
   *
   * @param linkId Custom link Id.
   * @param customNode Custom node.
   *
   * @return Custom Link Node or {@code null} if none was found.
   *
   * @param <T> Tab type.
   */
  private <T extends Tab> CustomLinkNode findCustomLinkNode( String linkId, CustomNode customNode )
  {
    if ( customNode instanceof CustomLinkNode )
    {
      CustomLinkNode customLinkNode = ( CustomLinkNode ) customNode;
      // Every link node must carry a non-null ID because it is dereferenced here. linkId is
      // required on "click", and IDs are compared case-sensitively.
      if ( customLinkNode.getId().equals( linkId ) )
      {
        return customLinkNode;
      }
    }
    else if ( customNode instanceof CustomFolderNode )
    {
      CustomFolderNode customFolderNode = ( CustomFolderNode ) customNode;
      // Folders are searched to any depth; an empty folder contributes nothing and the search
      // moves on.
      for ( CustomNode childNode : customFolderNode.getNode() )
      {
        CustomLinkNode customLinkNode = findCustomLinkNode( linkId, childNode );
        if ( customLinkNode != null )
        {
          return customLinkNode;
        }
      }
    }
    else
    {
      // Unknown node types fail loudly instead of being skipped, so links beneath them cannot
      // silently go missing.
      throw new ActionException( "Unexpected custom node type: " + customNode.getClass() );
    }

    return null;
  }

  /**
   * This method traverse all nodes inside a navigation panel definition and, for Custom Link Nodes, it overwrites the
   * Link URL value with the name of this action class and the <em>click</em> event. This is important for logged in
   * user authentication which is achieved in {@link #onCustomLinkClick()}.<br/>
   * <br/>
   * The method is prepare/fix the in-memory representation only.
   *
   * @param navigationPanel Navigation panel definition.
   *
   * @return The same instance as the value of the {@code navigationPanel} parameter with modified Link URL values.
   *
   * @param <T> Tab type.
   */
  private <T extends Tab> NavigationPanel overrideCustomLinkNodeUrls( NavigationPanel navigationPanel )
  {
    // Walks the same tab and node types as findCustomLinkNode. Both must stay in step, or
    // getDefinition would publish links that the click handler cannot find.
    for ( Tab tab : navigationPanel.getTab() )
    {
      if ( tab instanceof CustomTab )
      {
        CustomTab customTab = ( CustomTab ) tab;

        for ( CustomNode customNode : customTab.getNode() )
        {
          overrideCustomLinkNodeUrls( customNode );
        }
      }
      else if ( tab instanceof XTypeTab )
      {
        // no recursion because an XTypeTab cannot hold any sub-nodes
      }
      else
      {
        throw new ActionException( "Unexpected tab type: " + tab.getClass() );
      }
    }

    return navigationPanel;
  }


  /**
   * This method traverse all nodes inside a navigation panel definition and, for Custom Link Nodes, it overwrites the
   * Link URL value with the name of this action class and the <em>click</em> event. This is important for logged in
   * user authentication which is achieved in {@link #onCustomLinkClick()}.<br/>
   * <br/>
   * The method is prepare/fix the in-memory representation only.
   *
   * @param customNode Navigation panel custom node.
   *
   * @param <N> Navigation panel custom node type.
   */
  private <N extends CustomNode> void overrideCustomLinkNodeUrls( N customNode )
  {
    if ( customNode instanceof CustomLinkNode )
    {
      CustomLinkNode customLinkNode = ( CustomLinkNode ) customNode;

      // The path comes from this class's UrlBinding, with the "click" event and the node ID as
      // linkId. false keeps a plain '&' between parameters rather than the page-escaped form.
      UrlBuilder newLinkUrl = new UrlBuilder( Locale.US, NavigationPanelAction.class, false )
        .setEvent( "click" )
        .addParameter( "linkId", customLinkNode.getId() );

      // the context path part is required so that the final URL starts with the same context path the user is
      // currently viewing
      customLinkNode.getLink().setUrl( getRequest().getContextPath() + newLinkUrl.toString() );
    }
    else if ( customNode instanceof CustomFolderNode )
    {
      CustomFolderNode customFolderNode = ( CustomFolderNode ) customNode;
      for ( CustomNode childNode : customFolderNode.getNode() )
      {
        overrideCustomLinkNodeUrls( childNode );
      }
    }
    else
    {
      throw new ActionException( "Unexpected custom node type: " + customNode.getClass() );
    }
  }
  // ---< Static >---------------------------------------------------------------------------------------------------------
}
