package com.valvatia.ibmportal;

import com.valvatia.appserver.logmanager.LogEvent;
import com.valvatia.webapp.engine.WebAppRuntimeException;
import com.ibm.portal.ObjectID;
import com.ibm.portal.navigation.NavigationNode;
import com.ibm.portal.navigation.NavigationSelectionModel;
import com.ibm.portal.portlet.service.PortletServiceHome;
import com.ibm.portal.portlet.service.model.NavigationSelectionModelProvider;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletSession;

/**
 * Utility class for getting information about the portal page the
 * portlet is running on.
 */
public class PortalPageUtil
{
     private static final String NAVIGATION_SELECTION_MODEL_CONTEXT =
            "portletservice/com.ibm.portal.portlet.service.model.NavigationSelectionModelProvider";
     private static final String CURRENT_PAGE = "wpf.portal.page.id";

     private PortletServiceHome serviceHome;
     private NavigationSelectionModelProvider provider;

     // singleton
     private static volatile PortalPageUtil instance = null;

     /**
      * Double-checked lazy creation. The volatile field makes an instance seen without the lock
      * fully built, and createInstance checks again under the class lock.
      */
     public static PortalPageUtil getInstance()
     {
         if (instance == null)
             createInstance();
         return instance;
     } //getInstance

     private static synchronized void createInstance()
     {
         if (instance != null)
             return;
         PortalPageUtil newInstance = new PortalPageUtil();
         Context context = null;
         try
         {
             context = new InitialContext();
             // get the service home
             newInstance.serviceHome = (PortletServiceHome) context.lookup(NAVIGATION_SELECTION_MODEL_CONTEXT);
             // create an instance of the provider
             newInstance.provider = (NavigationSelectionModelProvider)
                     newInstance.serviceHome.getPortletService(NavigationSelectionModelProvider.class);
             // Published only after both lookups succeed. A failed lookup leaves instance null, so
             // the next getInstance tries again.
             instance = newInstance;
         }
         catch (Exception e)
         {
             // Lookup failures reach the caller of getInstance as WebAppRuntimeException.
             throw new WebAppRuntimeException(e);
         }
         finally
         {
             // A failure to close the context is ignored so it cannot replace the lookup result or
             // the original exception.
             if (context != null)
                 try { context.close(); } catch (NamingException ne) { }
         }
     } //createInstance

     /**
      * Returns the serialized ID of the current portal page, cached in the portlet session.
      * @param portletRequest Portlet request.
      * @param portletResponse Portlet response.
      * @return the portal page ID, or null if it could not be determined.
      */
     public static String getPortalPageID(PortletRequest portletRequest, PortletResponse portletResponse)
     {
         String portalPageID = null;
         try
         {
             PortletSession session = portletRequest.getPortletSession();
                 
             // The page ID is cached in the portlet session under CURRENT_PAGE. Once it is set,
             // later calls in that session return it without consulting the navigation model.
             portalPageID = (String)session.getAttribute(CURRENT_PAGE);
             if (portalPageID == null)
             {
                 // get the current navigation selection model
                 NavigationSelectionModel model = PortalPageUtil.getInstance().provider.getNavigationSelectionModel(portletRequest, portletResponse);
                 // get the currently selected node
                 NavigationNode node = (NavigationNode)model.getSelectedNode();
                 // get the ObjectID of this node
                 ObjectID objectID = node.getObjectID();
    
                 // This uses the same Identification serialize step that normalizes the configured
                 // page exceptions, so the two strings can be compared with equals.
                 portalPageID = PortalUtil.getIdentification().serialize(objectID);
                 // A null ID is not cached, so the lookup is repeated on the next call.
                 if (portalPageID != null)
                     session.setAttribute(CURRENT_PAGE, portalPageID.intern());
             } //if
         
         }
         catch (Throwable thr)
         {
             // Every failure is logged and swallowed, including an error from getInstance or a
             // missing Identification service. In that case the method returns null unless the ID
             // was already read from the session.
             LogEvent.writeLogEntry(2, 0 ,thr);
         }
         return portalPageID;

     } //getPortalPageID
     

}
