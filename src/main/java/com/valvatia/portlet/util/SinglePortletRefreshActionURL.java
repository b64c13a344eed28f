package com.valvatia.portlet.util;

import com.ibm.portal.portlet.service.PortletServiceHome;
import com.ibm.portal.portlet.service.model.PortletModelProvider;
import com.ibm.portal.portletmodel.PortletWindow;
import com.ibm.portal.state.EngineURL;
import com.ibm.portal.state.PortletStateManager;
import com.ibm.portal.state.URLFactory;
import com.ibm.portal.state.accessors.portlet.PortletAccessorController;
import com.ibm.portal.state.accessors.portlet.PortletAccessorFactory;
import com.ibm.portal.state.accessors.portlet.PortletTargetAccessorController;
import com.ibm.portal.state.accessors.selection.SelectionAccessorController;
import com.ibm.portal.state.accessors.selection.SelectionAccessorFactory;
import com.ibm.portal.state.service.PortletStateManagerService;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletSecurityException;
import javax.portlet.PortletURL;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;

/**
 * SinglePortletRefreshActionURL is a PortletURL that builds an action URL targeting the
 * current portlet window through the WebSphere Portal state manager service.
 * 
 */
public class SinglePortletRefreshActionURL implements PortletURL
{

	protected PortletRequest portletRequest;
	protected PortletResponse portletResponse;
	protected PortletConfig portletConfig;
	
	protected PortletMode portletMode; 
    protected WindowState windowState;
    protected boolean isSecure;
    
    /**
     * Values are String[] per parameter name; setParameters swaps in the caller's map itself
     * rather than a copy.
     */
    protected Map parameters = new HashMap();

    /**
     * Shared by all instances and set once by init(); volatile so other threads see them fully
     * assigned. A non-null state manager service marks init as complete.
     */
    private static volatile PortletStateManagerService _stateManagerService;
    private static volatile PortletModelProvider _modelProvider;
    
    public SinglePortletRefreshActionURL(PortletRequest portletRequest, PortletResponse portletResponse, PortletConfig portletConfig)
    {
    	this.portletRequest = portletRequest;
    	this.portletResponse = portletResponse;
    	this.portletConfig = portletConfig;
    }
    
    /**
     * Set the value of a single parameter (key/value pair).
     *
     * @param name the parameter name.
     * @param value the parameter value.
     */
    public void setParameter(String name, String value)
    {
    	// Wrap the single value so every entry has the same String[] form as the multi-value
    	// setter.
    	parameters.put(name, new String[] {value});
    }

    /**
     * Set the values of a parameter that has more than one value.
     *
     * @param name the parameter name.
     * @param values the parameter value.
     */
    public void setParameter(String name, String[] values)
    {
    	parameters.put(name, values);
    }

    /**
     * Replace the parameter map with the given one.
     *
     * @param params map of parameters.
     */
    public void setParameters(Map params)
    {
    	// Later changes to params show up in the URL. A null map is accepted; createURL then adds
    	// no parameters.
    	this.parameters = params;
    }
    
    /**
     * Set the portlet mode.
     *
     * @param mode The new portlet mode.
     */
    public void setPortletMode(PortletMode mode) throws PortletModeException
    {
    	// Not validated here. Null leaves the mode already held in the URL state.
    	portletMode = mode;
    }

    /**
     * Record whether the URL should be secure (HTTPS).
     *
     * @param secure if true the URL should be HTTPS.
     */
    public void setSecure(boolean secure) throws PortletSecurityException
    {
    	isSecure = secure;
    }

    /**
     * Set the portlet window state.
     *
     * @param state The new window state.
     */
    public void setWindowState(WindowState state) throws WindowStateException
    {
    	// Not validated here. Null leaves the window state already held in the URL state.
    	windowState = state;
    }

    /*
     * These methods throw an exception because none of them are used in the Engine code.
     */
    
    /**
     * Not supported.
     */
    public void removePublicRenderParameter(String param)
    {
    	throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    public void setProperty(String name, String value)
    {
    	throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    public void addProperty(String name, String value)
    {
    	throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    public void write(Writer out) 
    {
    	throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    public void write(Writer out, boolean escapeXML) 
    {
    	throw new UnsupportedOperationException();
    }

    /*
     * These methods are actually used.
     */
    
    /**
     * Returns the parameter map that will be used to generate this URL.
     *
     * @return map of parameters
     */
    public Map getParameterMap()
    {
    	// This is the live map, so changes made through it reach the URL.
    	return this.parameters;
    }

    /**
     * Gets the portlet mode, or <code>null</code> if none was set.
     *
     * @return the portlet mode
     */
    public PortletMode getPortletMode() 
    {
    	return this.portletMode;
    }

    /**
     * Gets the portlet window state, or <code>null</code> if none was set.
     *
     * @return the portlet window state
     */
    public WindowState getWindowState() 
    {
    	return this.windowState;
    }
    
    /**
     * Returns a string representation of the action URL, built through the portal state manager.
     *
     * @return a string representation of the URL.
     */
    public String toString()
    {
    	try
    	{
        	// Unlocked fast path; init() checks again under the class lock.
        	if (_stateManagerService == null)
        	{
	    		// If init fails, nothing is assigned, and the next toString() tries the lookups
	    		// again.
	    		init(this.portletConfig);
     		}
	        return createURL(portletRequest, 
	        		portletResponse, 
	        		this.parameters, 
	        		this.portletMode, 
	        		this.windowState);
    	}
    	catch (Exception e)
    	{
    		// toString() cannot declare checked exceptions, so every failure is rethrown wrapped
    		// in a RuntimeException.
    		throw new RuntimeException(e);
    	}
    }

	/**
	 * Synchronized on the class, so the JNDI lookups run only once across all threads and
	 * instances.
	 */
	private static synchronized void init(PortletConfig config) throws Exception
    {
        //  already initialized?
		if(_stateManagerService != null) {
            return;
        }
		
    	try {
            Context ctxt = new InitialContext();
            
            // JNDI names under which the portal publishes its portlet services.
            PortletServiceHome serviceHomeSM = (PortletServiceHome) ctxt.lookup("portletservice/com.ibm.portal.state.service.PortletStateManagerService");
            PortletStateManagerService stateManagerService = (PortletStateManagerService) serviceHomeSM.getPortletService(PortletStateManagerService.class);
            
            PortletServiceHome serviceHomeMP = (PortletServiceHome) ctxt.lookup("portletservice/com.ibm.portal.portlet.service.model.PortletModelProvider");
            _modelProvider = (PortletModelProvider) serviceHomeMP.getPortletService(PortletModelProvider.class);
            // set last: a set state manager service tells that init is done
            _stateManagerService = stateManagerService;
        } 
		catch (NamingException e) {
        	// Only naming failures are wrapped here; errors from getPortletService propagate as
        	// they are.
        	throw new PortletException(e);
        }
    }
    
    /**
     * 
     * @param request
     * @param response
     * @param actionParameters
     * @param portletMode
     * @param windowState
     * @return the action URL as a string
     * @throws PortletException
     * @throws IOException
     */
    private String createURL(PortletRequest request,
            PortletResponse response,
            Map actionParameters,
            PortletMode portletMode,
            WindowState windowState) throws PortletException, IOException 
    {
        try {
        	// Reached only when createURL is called without a successful init().
        	if(_modelProvider == null || _stateManagerService == null) {
        		throw new IllegalStateException(" ! init(PortletConfig)");
            }
            // The manager, the URL factory and each accessor controller are released in finally
            // blocks in reverse order of acquisition, even when a step fails.
            PortletStateManager stateManager = _stateManagerService.getPortletStateManager(request,response);
            try {
                PortletWindow portletWindow = _modelProvider.getCurrentPortletWindow(request);

                URLFactory urlFactory = stateManager.getURLFactory();
                try {
                    // Each accessor below writes into url.getState(), so all their changes go into
                    // this one URL.
                    EngineURL url = urlFactory.newURL(null);

                    // Selection
                    SelectionAccessorFactory
                           	factory = (SelectionAccessorFactory) stateManager.getAccessorFactory(SelectionAccessorFactory.class);
                    SelectionAccessorController controller = factory.getSelectionAccessorController(url.getState()); // state of url
                    
                     try {
                         // important to ensure that the rendering base info is used if an action URL is generated.
                         controller.setSelection(controller.getSelection());
                         // Map the current selection to this window's object ID, so the action
                         // resolves to this portlet on the current page.
                         controller.setSelectionMapping(controller.getSelection(),
                                 portletWindow.getObjectID()); 
                     } finally {
                         controller.dispose();
                     }
                    
                    // Target
                     PortletTargetAccessorController targetCtrl = stateManager.getPortletTargetAccessorController(url.getState()); // state of url
                     try {
                         // Direct the action to this portlet window alone.
                         targetCtrl.setActionTarget(portletWindow.getObjectID());
                     } finally {
                         targetCtrl.dispose();
                     }
                     
                     // Portlet
                     PortletAccessorFactory portletFct=(PortletAccessorFactory) stateManager.getAccessorFactory(PortletAccessorFactory.class);
                     PortletAccessorController portletCtrl = portletFct.getPortletAccessorController(portletWindow.getObjectID(),url.getState());
                     try {
                         if (portletMode != null)
                             portletCtrl.setPortletMode(portletMode);
                         if (windowState != null)
                             portletCtrl.setWindowState(windowState);
                         // Null or empty maps add nothing. Entries are copied as they are, with
                         // the String[] values the setters store.
                         if (actionParameters!=null && !actionParameters.isEmpty()) {
                             portletCtrl.getParameters().putAll(actionParameters);
                         }
                     } finally {
                         portletCtrl.dispose();
                     }

                     // Print URL out.
                     StringWriter buffer = new StringWriter();
                     PrintWriter writer = new PrintWriter(buffer);
                     // url is not used after this call.
                     url.writeDispose(writer);
                     // Flush before reading the buffer so that every written character is
                     // included.
                     writer.flush();
                     return buffer.toString();
                } finally {
                	urlFactory.dispose();
                }
            } finally {
                stateManager.dispose();
            }
        } catch (Exception e) {
            // Any failure, including the missing-init check, reaches the caller as a
            // PortletException.
            throw new PortletException(e);
        }
    }

}
