package com.valvatia.ibmportal;

import com.valvatia.adapters.PortletConstants;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.portlet.PortletContext;
import javax.portlet.PortletSession;

/**
 * Weakly wraps a PortletSession. Every method throws IllegalAccessError, except
 * removeAttribute() for web app instance attributes, which purges them.
 */
public class PortletSessionWrapper
    implements PortletSession, PortletConstants
{
    /**
     * A weak reference, so once the container drops the session, cleanup finds null and returns.
     */
    private WeakReference<PortletSession> ref;

    public PortletSessionWrapper(PortletSession session)
    {
    	// Only a weak reference is held, so the cache does not keep the session alive.
    	ref = new WeakReference<PortletSession>(session);
    }

    @Override
    public Object getAttribute(String key)
    {
        // Every method except removeAttribute(String) throws IllegalAccessError, so any use of the
        // cached wrapper other than cleanup fails at once.
        throw new IllegalAccessError();
    }

    @Override
    public Object getAttribute(String key, int scope)
    {
        throw new IllegalAccessError();
    }

    @Override
    public Enumeration getAttributeNames()
    {
        throw new IllegalAccessError();
    }

    public Enumeration getAttributeNames(int val)
    {
        throw new IllegalAccessError();
    }

    @Override
    public long getCreationTime()
    {
        throw new IllegalAccessError();
    }

    @Override
    public String getId()
    {
        throw new IllegalAccessError();
    }

    @Override
    public long getLastAccessedTime()
    {
        throw new IllegalAccessError();
    }

    @Override
    public int getMaxInactiveInterval()
    {
        throw new IllegalAccessError();
    }

    @Override
    public PortletContext getPortletContext()
    {
        throw new IllegalAccessError();
    }

    @Override
    public void invalidate()
    {
        throw new IllegalAccessError();
    }

    @Override
    public boolean isNew()
    {
        throw new IllegalAccessError();
    }

    @Override
    public void removeAttribute(String key)
    {
    	// The key only acts as a gate. Any key with the prefix removes all attributes with that
    	// prefix, not just the key itself. Other keys, including null, throw.
    	if (key == null || !key.startsWith("valvatia.webApp.Instance."))
    		throw new IllegalAccessError();
    	PortletSession session = ref.get();
        // the session has already been collected
    	if (session == null)
    		return;
    	
    	// Need to go through the list of all session attributes and remove those 
    	// that are special and also remove those values from the model list if necessary
    	
        	Enumeration<String> e = session.getAttributeNames();
    		// check for special attribute
        	while (e.hasMoreElements()) 
        	{
            	String attributeName = e.nextElement();
            	if (attributeName.startsWith("valvatia.webApp.Instance.")) 
            	{
            		// found it, need to remove from the model list
            		removeFromModelList(attributeName, session);
            		// remove the session attribute
            		session.removeAttribute(attributeName);
            	} // if
        	} // while
    	
    }

    public void removeAttribute(String key, int val)
    {
        throw new IllegalAccessError();
    }

    @Override
    public void setAttribute(String key, Object obj)
    {
        throw new IllegalAccessError();
    }

    @Override
    public void setAttribute(String key, Object obj, int val)
    {
        throw new IllegalAccessError();
    }

    @Override
    public void setMaxInactiveInterval(int val)
    {
        throw new IllegalAccessError();
    }

    public Map<String, Object> getAttributeMap()
    {
        throw new IllegalAccessError();
    }

    public Map<String, Object> getAttributeMap(int scope)
    {
        throw new IllegalAccessError();
    }
    
    /* Removes the value of the named attribute from the application scope
     * instance list.
     */
    
    private void removeFromModelList(String attributeName, PortletSession session) {
    	// Locks the session object so that removals from the shared application-scope list through
    	// this path happen one at a time. List.remove drops only the first element equal to the
    	// value.
    	synchronized (session) {
    	List models = (List) session.getAttribute("valvatia.portlet.instance.list", PortletSession.APPLICATION_SCOPE);
            if (models != null) {
        	Object webAppInstanceData = session.getAttribute(attributeName);
	    	if (webAppInstanceData != null && models.contains(webAppInstanceData))
	    		models.remove(webAppInstanceData);
    	}
    	}
    }

}
