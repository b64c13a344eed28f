/*
 * Hooks into the portlet request cycle to purge per-page web app data when a user moves between
 * portal pages. The constructor reads two delimited lists from BSConfig: portlet models that are
 * never registered in the cache, and page IDs that never trigger cleanup. After each render,
 * onRenderComplete first cleans every other page recorded for this servlet session, then registers
 * the current portlet's session under the current page. Because of that order, the page just
 * rendered is never removed by its own cleanup. The action callbacks and onRender do nothing.
 */
package com.valvatia.ibmportal;

import com.valvatia.BSConfig;
import com.valvatia.portlet.adapter.PortletRequestHandler;
import com.valvatia.util.StringUtil;
import com.ibm.portal.ObjectID;
import com.ibm.portal.identification.Identification;
import com.ibm.portal.serialize.SerializationException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * Handles cleaning up portlet sessions between portal pages.
 */
public class PortletSessionCleanupHandler
    implements PortletRequestHandler
{
    private static final String EXCEPTION_LIST = "valvatia.portlet.session.exceptions";
    private static final String PAGE_EXCEPTION_LIST = "valvatia.portlet.session.page.exceptions";
    
    PortletConfig config;
    private Set<String> exceptions     = Collections.emptySet();
    private Set<String> pageExceptions = Collections.emptySet();

    public PortletSessionCleanupHandler()
    {
        List<String> modelList = StringUtil.parseDelimitedList(BSConfig.getProperty(EXCEPTION_LIST));
        if (!modelList.isEmpty())
            exceptions = new HashSet<String>(modelList);
        List<String> pageList = StringUtil.parseDelimitedList(BSConfig.getProperty(PAGE_EXCEPTION_LIST));
        if (!pageList.isEmpty())
        {
            pageExceptions = new HashSet<String>(pageList.size());
            Identification identification = PortalUtil.getIdentification();
            Iterator<String> iterator = pageList.iterator();
            while (iterator.hasNext())
            {
                String pageID = iterator.next();
                try
                {
                    // normalize the configured page ID
                    ObjectID objectID = identification.deserialize(pageID);
                    pageID = identification.serialize(objectID);
                }
                catch (SerializationException se)
                {                	
                }
                pageExceptions.add(pageID);
            }
        }
    } //constructor

    @Override
    public void onRender(RenderRequest request, RenderResponse response, String portletModel)
    {
    }

    @Override
    public void onRenderComplete(RenderRequest request, RenderResponse response, String portletModel)
    {
        String pageId = PortalPageUtil.getPortalPageID(request, response);
        PortletSession session = request.getPortletSession();
        String sessionId = session.getId();
        String namespace = response.getNamespace();
        PortletSessionCache cache = PortletSessionCache.getInstance();
        // Rendering a page listed in PAGE_EXCEPTION_LIST leaves the data recorded for other pages
        // in place.
        if (!pageExceptions.contains(pageId))
        {
            cache.cleanupPortletSessions(sessionId, pageId);
        }
        // A model listed in EXCEPTION_LIST is never recorded, so later cleanups never purge its
        // instance data.
        if (!exceptions.contains(portletModel))
        {
            cache.addSessionReference(sessionId, pageId, namespace, session);
        }
    }

    @Override
    public void onAction(ActionRequest request, ActionResponse response, String portletModel)
    {
    }

    @Override
    public void onActionComplete(ActionRequest request, ActionResponse response, String portletModel)
    {
    }

    @Override
    public void setPortletConfig(PortletConfig pc)
    {
        this.config = pc;
    }

} //PortletSessionCleanupHandler
