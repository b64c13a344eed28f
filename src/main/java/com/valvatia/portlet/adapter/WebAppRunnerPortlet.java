/*
 * Connects a portal's JSR168 portlet lifecycle to the Valvatia web-app engine. It wraps portlet
 * requests and responses as servlet objects, fills them with the request attributes the engine
 * runs with, and passes them to one WebAppRunner obtained in init. processAction runs the model
 * silently through doAction, keeps any failure in the portlet session and clears the valvatia.
 * request attributes; render then sets the title, and doDispatch either reports that failure or
 * runs the view, customizer or help path. Customization values move between portlet preferences
 * under the prefixes bpf., bpf_edit., bpf_config., wpf_edit_defaults. and wpf_pov. and a session
 * map that a customizer model edits, and they become profile data again whenever a model has no
 * instance yet. Model instances are looked up in the portlet session under
 * valvatia.webApp.Instance. plus the model name, and an application-scoped list holds the
 * instances that VIEW renders have shown.
 */
package com.valvatia.portlet.adapter;

import com.valvatia.BSConfig;
import com.valvatia.adapters.PortletConstants;
import com.valvatia.appserver.logmanager.LogEvent;
import com.valvatia.builders.webapp.adapters.PortletInfo;
import com.valvatia.builders.webapp.adapters.methods.C2AInfo;
import com.valvatia.builders.webapp.methods.VariableDataStore;
import com.valvatia.factory.model.SourceModelManager;
import com.valvatia.generation.GenContainer;
import com.valvatia.methods.adapters.events.PropertyBrokerManager;
import com.valvatia.portlet.servlet.HttpServletRequestWrapper;
import com.valvatia.portlet.servlet.HttpServletResponseWrapper;
import com.valvatia.portlet.servlet.ServletConfigWrapper;
import com.valvatia.portlet.util.JSR168OuterSessionAccessor;
import com.valvatia.portlet.util.JSR168PBManager;
import com.valvatia.portlet.util.JSR168VariableDataStore;
import com.valvatia.portlet.util.PortalURLGenerator;
import com.valvatia.portlet.util.PortalURLMapper;
import com.valvatia.portlet.util.SinglePortletRefreshURLMapper;
import com.valvatia.portlet.util.XPDPBManager;
import com.valvatia.profiles.Profile;
import com.valvatia.profiles.ProfileSet;
import com.valvatia.profiles.ProfileSetStorageManager;
import com.valvatia.profiles.ProfileValue;
import com.valvatia.servlet.J2EEDeploymentHandler;
import com.valvatia.util.ExemplarManager;
import com.valvatia.util.StringUtil;
import com.valvatia.util.WrappedException;
import com.valvatia.webapp.RequestInputs;
import com.valvatia.webapp.RuntimePlatformType;
import com.valvatia.webapp.Variable;
import com.valvatia.webapp.WebApp;
import com.valvatia.webapp.engine.RequestInputsImpl;
import com.valvatia.webapp.engine.WebAppInstanceData;
import com.valvatia.webapp.engine.WebAppRequestRunner;
import com.valvatia.webapp.engine.WebAppRunner;
import com.valvatia.webapp.engine.WebAppUtils;
import com.valvatia.webapp.util.License;
import com.valvatia.webapp.util.LicenseUtils;
import com.valvatia.webapp.util.OuterSessionAccessor;
import com.valvatia.webapp.util.PortalURLUtil;
import com.valvatia.webapp.util.UserInfoHandlerFactory;
import com.valvatia.xml.soap.TypeMapping;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.ReadOnlyException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ValidatorException;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 
 * Valvatia portlet, based on JSR168 specification.
 *
 */

public class WebAppRunnerPortlet extends GenericPortlet implements PortletConstants {

	// The portlet stores data in this attribute for tracking by WebAppInstanceBindingListener 
	protected static final String WEF_PORTLET_TRACKINSTANCEDATA = "wef.portlet.trackinstancedata"; 
	// The portlet property to set to a class that extends PortletRequestHandler, in order to intercept portlet actions, render and other commands
	private static final String PORTLET_REQUEST_HANDLER_CLASS = "valvatia.portlet.requestHandlerClass";
    public static final String EVALUATION_MESSAGE = Messages168.getString("WebAppRunnerPortlet.For_Development_Use_Only"); //$NON-NLS-1$
    public static final String VALVATIA_ATTRIBUTE_PREFIX = "valvatia."; //$NON-NLS-1$
    public static final String MODEL_PROPERTY = "model"; //$NON-NLS-1$
    public static final String PROFILE_PROPERTY = "profile"; //$NON-NLS-1$
    public static final String RESPONSE_CONTENT_TYPE_PROPERTY =
    	"valvatia.portlet.responseContentType";  //$NON-NLS-1$
    /*
     * Config mode for portlet
     */
    public static final PortletMode PORTLET_MODE_CONFIG = new PortletMode("config"); //$NON-NLS-1$

	/* 
	 * Edit-defaults mode for portlet
	 */
    public static final PortletMode PORTLET_MODE_EDIT_DEFAULTS = new PortletMode("edit_defaults"); //$NON-NLS-1$
    
	/**
	 * Storage for current portlet state (window size)
	 */
    public static final String CURRENT_WINDOW_STATE = "valvatia.portlet.window.state";
    /**
     * Add to namespace to create page fragment ID in partial page refresh
     */
	public static final String SMART_REFRESH_ID_SUFFIX = "_PF_SmartRefreshID";
	
	/**
	 * Session key under which doEditInternal records the last EDIT, edit_defaults or config mode,
	 * so that a later request arriving in VIEW can still tell configure and edit-defaults posts
	 * apart; cleanupEditModeSessionData removes it on the next VIEW render.
	 */
	protected static final String CURRENT_EDIT_MODE = "CURRENT_EDIT_MODE"; 
    
	static {
		// Use the portal URL generator when the WebSphere state manager service is available
		try {
			// When the portal's state manager service class loads, PortalURLUtil switches to
			// PortalURLGenerator for everything using this class loader; when loading fails, the
			// Throwable is swallowed and the generator is left as it was.
			Class c = Class.forName("com.ibm.portal.state.service.StateManagerService"); //$NON-NLS-1$
			if (c != null) {
				PortalURLUtil.setPortalURLGenerator(PortalURLGenerator.getInstance());
			}
		} catch (Throwable thr) {
			// ignore 
		}
	}
 
    /**
     * Created in init; addProfileValue asks it for the profile set named in a preference key,
     * always from its Default entry.
     */
    protected ProfileSetStorageManager profileStorage = null;  // handles repository profiles;

    /**
     * Comes from the valvatia.context init parameter; when that is empty, setURLMapper fills it on
     * first use with the request's context path, and volatile makes that write visible to other
     * request threads.
     */
    private volatile String valvatiaContext;
    
    private static final String ROOT_DIR = "valvatia.rootDirectory";  //$NON-NLS-1$
    /**
     * Root directory from the init parameter, or the real path of /WEB-INF; init refuses to start
     * when neither gives an existing directory.
     */
    protected String valvatiaRootDir = null;

    /**
     * Built once in init from the wrapped config; every model run, event, upload and error report
     * in this class goes through it.
     */
    private WebAppRunner webAppRunner;

    /**
     * Set in init from the factory license; getTitle appends the evaluation message on every
     * render while it is true.
     */
    private boolean isTrial = false;
    
    private String jspPath = null;

    /**
     * Default user info handler.
     */
    private static final String JSR168_USER_INFO = "com.valvatia.portlet.util.PortalUserInfoHandler";
    
    /**
     * User info handler for use with IBM's WebSphere Portal.
     */
    private static final String WP_USER_INFO = "com.valvatia.portlet.util.WPUserInfoHandler";
    
    /**
     * Property that controls whether the RuntimePlatformType is also stored in the portlet session
     */
    private static final String RUNTIME_PLATFORM_TYPE_IN_PORTLET_SESSION = "valvatia.runtimePlatformType.inPortletSession"; //$NON-NLS-1$
	/**
	 * If true, the runtime platform type is also set in the portlet scope of the portlet session
	 */
    protected boolean runtimePlatformTypeInPortletSession = false;
    
    /**
     * The default handler class name, replaced in init when the portal's user classes load;
     * setRequestAttributes puts it in the portlet session on each run.
     */
    private String userInfoHandler = JSR168_USER_INFO;
    
    /**
     * Non-null only when init could load the credential vault service class; only then is the
     * handler name passed to the engine as a request attribute.
     */
    private String credVaultHandler = null;
    
    /**
     * Optional handler that is notified around portlet actions and rendering.
     * The object must extend {@link PortletRequestHandler}
     */
    protected PortletRequestHandler portletRequestHandler = null;
    
   /**
    * WebSphere property broker service 
    */
   protected Object pbService = null;
   
   /**
    * Portal info string, read on the first request by setContainerInfo and reused afterwards;
    * volatile so other request threads see the cached value.
    */
   private volatile String containerInfo = null;

   protected boolean isXPD = false;
   
   /**
    * Decided together with containerInfo on the first request; setAjaxURLMappers adds the partial
    * page refresh mapper only while it is true.
    */
   private volatile boolean supportsSinglePortletRefresh = false;

   /**
    * Taken from the init parameter or BSConfig; runModel checks it for true, all or portlet,
    * case-insensitively, to choose the navigation state handler.
    */
   protected String useRenderParameterNSH;
   
   /**
    * When set, doDispatch uses it as the response content type instead of the type the request
    * asks for.
    */
   protected String responseContentType;

    /**
     * The steps run in a fixed order: the root directory is settled and passed to
     * J2EEDeploymentHandler before WebAppRunner.getInstance builds the runner from the same
     * wrapped config; the probes after that only set fields that later requests read. A checked
     * failure while setting runtime properties becomes a WrappedException, and a missing root
     * directory a RuntimeException, so the portlet does not start.
     */
    public void init() throws PortletException {
        PortletConfig pc = getPortletConfig();
        valvatiaContext = pc.getInitParameter("valvatia.context"); //$NON-NLS-1$
        valvatiaRootDir = pc.getInitParameter(ROOT_DIR);
        // Fills pbService when the broker service can be found; on any failure it stays null and
        // getPropertyBrokerManager falls back to XPD or to no manager.
        setPropertyBrokerService();
        ServletConfig sc = new ServletConfigWrapper(pc);
		try {
			if (valvatiaRootDir != null && valvatiaRootDir.length() > 0) {
				J2EEDeploymentHandler.setRuntimeProperties(sc, valvatiaRootDir);
			} else {
				// Without the init parameter the real path of /WEB-INF is used, and the portlet
				// context name, or WEF_portlet when the container gives none, names the
				// deployment.
				valvatiaRootDir = getPortletConfig().getPortletContext()
						.getRealPath("/WEB-INF"); //$NON-NLS-1$
				String contextName = pc.getPortletContext()
						.getPortletContextName();
				J2EEDeploymentHandler.setRuntimeProperties(sc, valvatiaRootDir,
						contextName != null ? contextName : "WEF_portlet");
			}
		} catch (Exception ex) {
			throw new WrappedException(ex);
		}
        webAppRunner = WebAppRunner.getInstance(sc);
        profileStorage = new ProfileSetStorageManager(); // handles repository profiles;

        // Verify that the portlet can access the init params
        if (valvatiaRootDir == null || valvatiaRootDir.length() == 0) {
            throw new RuntimeException(Messages168.getString("WebAppRunnerPortlet.Valvatia_Root_Directory_name_not_specified")); //$NON-NLS-1$
        }
        else {
            // The directory must exist on disk; the exception message names the path that was
            // tried.
            File file = new File(valvatiaRootDir);
            if (!file.exists()) {
                String message = MessageFormat.format(
                    Messages168.getString("WebAppRunnerPortlet.The_specified_Valvatia_Root_Directory_does_not_exist"), //$NON-NLS-1$
                    new String[] { valvatiaRootDir });
                throw new RuntimeException(message);
            }
        }
        // Generated JSPs live under /genjsp; when the container gives no real path for it, the
        // folder beside the root directory is used, e.g. root /app/WEB-INF gives /app/genjsp, and
        // the separator is appended so callers can add file names, giving /app/genjsp/.
        jspPath = getPortletContext().getRealPath("/genjsp");
        if (jspPath == null || jspPath.length() == 0) {
        	File f = new File(valvatiaRootDir);
        	f = f.getParentFile();
        	f = new File(f, "genjsp");
        	jspPath = f.getPath();
        }
		jspPath = StringUtil.strcat(jspPath, File.separator);
        /*
         * On WebSphere Portal, use the WebSphere specific user info handler.
         */
        try {
        	// Both portal classes must load for the portal-specific user info handler to replace
        	// JSR168_USER_INFO; if either fails to load, the Throwable is ignored and the default
        	// stays.
        	Class serviceHomeClass = Class.forName("com.ibm.portal.portlet.service.PortletServiceHome"); //$NON-NLS-1$
        	Class userClass = Class.forName("com.ibm.portal.um.User"); //$NON-NLS-1$
        	if (serviceHomeClass != null && userClass != null) {
        		userInfoHandler = WP_USER_INFO;
        	}
        } catch (Throwable thr) {
        	// ignore
        }
        
        try {
    		// Loading the OSGi web application activator class sets isXPD, which makes
    		// getPropertyBrokerManager build an XPDPBManager instead of using pbService.
    		Class cls = Class.forName("org.osgi.service.webapplication.WebApplicationActivator");
    		if (cls != null) {
    			isXPD = true;
    		}
        } catch (Throwable thr) {
        	// ignore
        }
        
        try {
        	// Loading the credential vault service class selects the WPStdCredentialVault handler
        	// name that setRequestAttributes passes on.
        	Class c = Class.forName("com.ibm.portal.portlet.service.credentialvault.CredentialVaultService");
        	if (c != null) {
        		credVaultHandler = "WPStdCredentialVault";
        	}
        } catch (Throwable thr) {
        	// ignore
        }
       
        // The handler class name comes from the init parameter or else the BSConfig property; a
        // class that cannot be created or is not a PortletRequestHandler is printed and logged,
        // and the portlet then runs without a handler.
        String requestHandlerClass = getConfigProperty(pc, PORTLET_REQUEST_HANDLER_CLASS);
        try {
        	if (! StringUtil.isEmpty(requestHandlerClass)) {
        		portletRequestHandler = (PortletRequestHandler) ExemplarManager.getClassInstance(requestHandlerClass);
        		portletRequestHandler.setPortletConfig(pc);
        	}
        } catch (Throwable cex) {
        	cex.printStackTrace();
        	LogEvent.writeLogEntry(2, 0, cex);
        }
        // Read once here, these two values steer every later request: the navigation state handler
        // choice in runModel and the content type in doDispatch.
        useRenderParameterNSH = getConfigProperty(pc, RenderParameterNSH.USE_RENDER_PARAMETERS_KEY);
        responseContentType = getConfigProperty(pc, RESPONSE_CONTENT_TYPE_PROPERTY);
        
        // Defaults to false, so the runtime platform type goes only into application scope unless
        // the BSConfig property is true.
        runtimePlatformTypeInPortletSession = 
        	BSConfig.getPropertyBoolean(RUNTIME_PLATFORM_TYPE_IN_PORTLET_SESSION, false);
        
        //Check for trial license and set a flag if necessary

		License lic = LicenseUtils.verifyFactoryLicense();
		// Only the exact license type trial sets the flag; any other type, including null, leaves
		// it false.
		String type = lic.getLicenseType();
		if ("trial".equals(type)) {
			isTrial = true;
		}
    }

    /**
     * The init parameter wins over the global BSConfig property: with property a and init
     * parameter b the result is b, with only the property it is a, and with neither it is null.
     */
    protected String getConfigProperty(PortletConfig pc, String propertyName) {
    	String value = BSConfig.getProperty(propertyName, null);
    	String initParamValue = pc.getInitParameter(propertyName);
    	if (initParamValue != null) {
    		value = initParamValue;
    	}
    	return value;
    }
    
    /** 
     * Handles portlet actions
     * @see javax.portlet.GenericPortlet#processAction 
     **/
    public void processAction(ActionRequest actionRequest,
                              ActionResponse response)
        throws PortletException, IOException {
    	
    	// The handler sees the action before the model runs and, through the finally block, after
    	// it as well; the model name is resolved afresh for each of the two calls.
    	if (portletRequestHandler != null) {
    		portletRequestHandler.onAction(actionRequest, response, getPortletModelName(actionRequest));
    	}
    	
    	try {
    		// Passing true puts the engine in silent rendering mode, because an action response
    		// has no body to write into.
    		doAction(actionRequest, response, true);
    	} finally {
        	if (portletRequestHandler != null) {
        		portletRequestHandler.onActionComplete(actionRequest, response, getPortletModelName(actionRequest));
        	}
    	}
    }

  	/*
  	 * Runs a request. If runSilently is true, the request runs in silent
  	 * rendering mode, so nothing is written to the portlet response.
  	 */
    protected void doAction(PortletRequest request, 
    			PortletResponse response, 
    			boolean runSilently) {
        // ACTION_NAME names a property broker action for doC2A, but it is used only when no
        // bf_action is present, so a regular form post takes precedence.
        String pbActionName = request.getParameter("ACTION_NAME");
        
        String pfActionName = request.getParameter("bf_action");
        
        String keepCurrentPageParam = request.getParameter("bf_keep");
        // Any bf_keep value other than the exact text false, including an empty one, asks the
        // engine to keep the current page.
        if (keepCurrentPageParam != null && ! keepCurrentPageParam.equals("false")) {
        	request.setAttribute("valvatia.webapp.engine.WebAppAccessImpl.KEEP_CURRENT_PAGE_KEY", Boolean.TRUE);
        }

        if (runSilently) {
        	request.setAttribute("valvatia.webapp.engine.WebAppAccessImpl.RENDERING_MODE_KEY", "silent");
        }
        /*
         *  Add attribute for the web application to prevent it 
         *  from processing the page again.
         */
        request.setAttribute("valvatia.ProcessedPage", "PortletAdapter Action"); //$NON-NLS-1$
        try {
            // Three routes: a broker action; the customizer when the mode is EDIT, edit_defaults
            // or config, or an Update post arriving in VIEW while a customizer model is recorded;
            // and otherwise the model itself. The last two receive the shared instance list first.
            if (pbActionName != null && pfActionName == null) {
            	doC2A(request, response, pbActionName);
            }
            else if (request.getPortletMode().equals(PortletMode.EDIT) ||
            		request.getPortletMode().equals(PORTLET_MODE_EDIT_DEFAULTS) ||
            		request.getPortletMode().equals(PORTLET_MODE_CONFIG) ||
            		fromEditMode(request)) {
            	addWebAppInstanceListRefToRequest(request);
                doEditInternal(request, response);
            } else  {
            	addWebAppInstanceListRefToRequest(request);
                runModel(request, response);
            }
        }
        catch (Throwable ex) {
        	/*
        	 * The exception is stored in the session so that render() can
        	 * report it for the portlet that caused the error.
        	 */
        	request.getPortletSession().setAttribute("valvatia.action.exception", ex);
        }
        finally {
            // Every request attribute starting with valvatia. is removed after the action, whether
            // it succeeded or failed, so render starts without leftovers such as the silent
            // rendering mode; attributes with other prefixes, like wpf. or update.return.uri,
            // stay. Names go into a set first and are removed afterwards, so the enumeration is
            // not walked while it changes.
            Set namesToRemove = new HashSet();
            Enumeration names = request.getAttributeNames();
            while (names.hasMoreElements()) {
                String attributeName = (String) names.nextElement();
                if (attributeName.startsWith(VALVATIA_ATTRIBUTE_PREFIX)) {   
                    namesToRemove.add(attributeName);
                }
            }
            Iterator i = namesToRemove.iterator();
            while (i.hasNext()) {
                request.removeAttribute((String)i.next());
            }
        }
    }
    
    /**
     * Copies the application-scoped list built by addPortletToSession into a request attribute;
     * before any VIEW render has created the list, nothing is set.
     */
    protected void addWebAppInstanceListRefToRequest(PortletRequest request) {
        /*
         * Pass the list of currently active model instances to the web app.
         */
        PortletSession session = request.getPortletSession();
        List models = (List) session.getAttribute("valvatia.portlet.instance.list",
        		PortletSession.APPLICATION_SCOPE);
        if (models != null) {
            request.setAttribute("valvatia.portlet.instance.list", models);
        }
    }
    
    /**
     * Handle pbActions 
     */
    protected void doC2A(PortletRequest actionRequest, PortletResponse response, String actionName) 
    		throws IOException, PortletException {
    	 // Getting the request runner also sets the URL mapper, request attributes and profile
    	 // data, so the event runs against a prepared model instance. Nothing is fired unless the
    	 // web app has broker info, knows the action, declares an input parameter and a value for
    	 // it is found.
    	 WebAppRequestRunner webAppRequestRunner = getModelInstance(actionRequest, response);
         WebApp webApp = webAppRequestRunner.getWebAppAccess().getWebApp();   
         if (webApp != null) {
         	 C2AInfo c2aInfo = C2AInfo.getC2AInfo(webApp);
         	 if (c2aInfo != null) {
         		 C2AInfo.ActionInfo actionInfo = c2aInfo.getActionInfo(actionName);
         		 if (actionInfo != null) {
         			 C2AInfo.ParameterInfo inputParam = actionInfo.getInputParam();
   		        	 if (inputParam != null) {
   		        		 // The input is looked up first as a request attribute, where a typed
   		        		 // object may have been placed, and only then as a request parameter
   		        		 // string.
   		        		 Object arg = actionRequest.getAttribute(inputParam.getName());
   		        		 if (arg == null) {
   		        			arg = actionRequest.getParameter(inputParam.getName()); 
   		        		 }
   		        		 if (arg != null) {
   		        			 // Only strings are converted, and only when the declared type is not
   		        			 // xsd:string and is either xsd:dateTime or a type TypeMapping has a
   		        			 // class for; a value declared xsd:string, or one that is already an
   		        			 // object, is passed unchanged.
   		        			 if (arg instanceof String 
   		        					 && ! "xsd:string".equals(inputParam.getType())
   		        					 && ("xsd:dateTime".equals(inputParam.getType()) 
   		        							 || TypeMapping.getClassForXSDType(inputParam.getType()) != null)) {
   		        				 arg = TypeMapping.deserializeString((String) arg, inputParam.getType());
   		        			 }
   		        			 Object[] args = new Object[1];
   		        			 args[0] = arg;
   		        			 // The action name doubles as the event name, with the input as the
   		        			 // only argument; a non-null result is published as a request
   		        			 // attribute named after the output parameter, where later code in the
   		        			 // same request can read it.
   		        			 Object retVal = fireEvent(webAppRequestRunner, actionRequest, response, "self", 
   		        					 actionName, args);
   		        			 C2AInfo.ParameterInfo outputParam = actionInfo.getOutputParam();
   		        			 if (retVal != null && outputParam != null) {
   		        				 actionRequest.setAttribute(outputParam.getName(), retVal);
   		        			 }
   		        		 }
   		        	 }
         		 }
         	 }
         }
    }
    
    /**
     * Sets the title and renders the portlet in its current mode
     */
    public void render(RenderRequest request, RenderResponse response)
        throws PortletException, IOException {
    	// The view.mode attribute set below is what createRequestInputs reads to treat this as a
    	// view request. getTitle runs before doDispatch, which matters because a title event
    	// leaves the rendering mode silent until doDispatch sets it back to normal.
    	if (portletRequestHandler != null) {
    		portletRequestHandler.onRender(request, response, getPortletModelName(request));
    	}
    	
    	try {
    		request.setAttribute("valvatia.portlet.view.mode", "true");
    		response.setTitle(getTitle(request, response));
    		doDispatch(request, response);
    	} finally {
    		if (portletRequestHandler != null) {
    			portletRequestHandler.onRenderComplete(request, response, getPortletModelName(request));
    		}
    	}
    }


    protected String getTitle(RenderRequest request, RenderResponse response) throws IOException, PortletException {
    	String title = null;

    	// The title event fires only when the preference is exactly true; its single argument is
    	// the still-null title, and a null result falls back to the GenericPortlet title.
    	String doTitle = request.getPreferences().getValue("fire.title.event", null);
    	if (doTitle != null && doTitle.equals("true")) {  //$NON-NLS-1$
    		String modelName = getPortletModelName(request);
    		WebAppRequestRunner webAppRequestRunner = getModelInstance(request, response, modelName);
    		Object[] args = { title };
    		Object newTitle = fireEvent(webAppRequestRunner, request, response, "self",  //$NON-NLS-1$
    				"Portlet_GetTitle_Event", args);
    		if (newTitle != null) {
    			title = newTitle.toString();
    		}
    	}
    	if (title == null) {
    		title = super.getTitle(request);
    	}
    	/* if there is a trial license, then add to portlet's title bar */
    	if (isTrial) {
    		// A title Orders becomes Orders, three spaces, then the evaluation message in
    		// parentheses.
    		title = StringUtil.strcat(title,"   (",EVALUATION_MESSAGE,")");  //$NON-NLS-1$ //$NON-NLS-2$
    	}
    	return title;
    }
    
    
    /*
     * Dispatches to the handler for the portlet mode. Any other mode gives a
     * PortletException
     */
    protected void doDispatch(
        RenderRequest request,
        RenderResponse response)
        throws PortletException, IOException {

    	// A failure parked by doAction is shown only once: it is removed from the session before
    	// the engine reports it, and the mode-specific rendering is skipped for this render.
    	Throwable ex = (Throwable) request.getPortletSession().
    							getAttribute("valvatia.action.exception");
        if (ex != null) {
        	request.getPortletSession().removeAttribute("valvatia.action.exception");
        	
        	HttpServletRequestWrapper req = wrapRequest(request);
        	HttpServletResponseWrapper res = wrapResponse(response);
        	webAppRunner.reportUnhandledError(req, res, null, ex);
			return;
        }
        

        // The normal rendering mode is what lets doEditInternal build return URIs; a minimized
        // window returns here and renders nothing.
        request.setAttribute("valvatia.webapp.engine.WebAppAccessImpl.RENDERING_MODE_KEY", "normal");
        WindowState state = request.getWindowState();
        if (state.equals(WindowState.MINIMIZED)) {
            return;
        }
        // A content type already set is kept; otherwise the configured responseContentType wins
        // over the type the request asks for.
        if (response.getContentType() == null) {
        	if (responseContentType != null) {
        		response.setContentType(responseContentType);
        	} else {
        		response.setContentType(request.getResponseContentType());
        	}
        }

        PortletMode mode = request.getPortletMode();
        if (mode.equals(PortletMode.VIEW)) {
        	// Entering VIEW drops the customizer model instance and the recorded edit mode left by
        	// an earlier customizer visit, so the next edit starts fresh.
        	cleanupEditModeSessionData(request);
            doView(request, response);
        }
        else if (mode.equals(PortletMode.EDIT) || 
        		mode.equals(PORTLET_MODE_EDIT_DEFAULTS) ||
        		mode.equals(PORTLET_MODE_CONFIG)) {
            doEdit(request, response);
        }
        else if (mode.equals(PortletMode.HELP)) {
            doHelp(request, response);
        }
        else {
            // Any mode other than VIEW, EDIT, edit_defaults, config or HELP ends in a
            // PortletException whose message names the mode.
            String message = MessageFormat.format(
                Messages168.getString("WebAppRunnerPortlet.unknown_portlet_mode"), //$NON-NLS-1$
                new String[] { mode.toString()});
            throw new PortletException(message);
        }
    }

    protected void doView(
            RenderRequest portletRequest,
            RenderResponse response)
            throws PortletException, IOException {
    	
        // The window state is saved first, so that an Update or Cancel from the customizer can
        // return to the same window size. After the run, the model's instance, if the engine put
        // one in the session, is added to the shared instance list.
        setWindowState(portletRequest);
        PortletSession session = portletRequest.getPortletSession();
        List models = (List) session.getAttribute("valvatia.portlet.instance.list",
        		PortletSession.APPLICATION_SCOPE);
        if (models != null) {
            portletRequest.setAttribute("valvatia.portlet.instance.list", models);
        }
        String modelName = getPortletModelName(portletRequest);
        // A render carries no action, so _valvatia_show_current_page makes the engine redraw the
        // page the instance is already on.
        runModel(portletRequest, response, modelName, "_valvatia_show_current_page");
        addPortletToSession(portletRequest, modelName);
    }

    protected void doEdit(
            RenderRequest portletRequest,
            RenderResponse portletResponse)
            throws PortletException, IOException {
    	doEditInternal(portletRequest, portletResponse);
    }

    /**
     * Serves EDIT, edit_defaults and config on both action and render, and an Update post arriving
     * in VIEW. The preference data is copied into a session map, a customizer model
     * (factory/adapters/CustomEditPage, or the model's own page named in PortletInfo) edits that
     * map, and on Update the map is written back to preferences.
     */
    protected void doEditInternal(
            PortletRequest portletRequest,
            PortletResponse portletResponse)
            throws PortletException, IOException {
        PortletMode portletMode = portletRequest.getPortletMode();
        
        if (portletMode.equals(PORTLET_MODE_CONFIG) ||
        		portletMode.equals(PortletMode.EDIT) ||
        		portletMode.equals(PORTLET_MODE_EDIT_DEFAULTS)) {
        	// Only the three customizer modes are recorded, so a request arriving in VIEW keeps
        	// the last one.
        	portletRequest.getPortletSession().setAttribute(CURRENT_EDIT_MODE, portletMode);
        }

        // isConfigureMode is true in config mode, or in VIEW when the recorded mode is config;
        // e.g. an Update post in VIEW after a config render counts as configure.
        // isEditDefaultsMode follows the same rule for edit_defaults.
        boolean isConfigureMode = portletMode.equals(PORTLET_MODE_CONFIG) 
        		|| (portletMode.equals(PortletMode.VIEW)
        				&& PORTLET_MODE_CONFIG.equals(portletRequest.getPortletSession().
        						getAttribute(CURRENT_EDIT_MODE)));
        
        boolean isEditDefaultsMode = portletMode.equals(PORTLET_MODE_EDIT_DEFAULTS) 
				|| (portletMode.equals(PortletMode.VIEW)
						&& PORTLET_MODE_EDIT_DEFAULTS.equals(portletRequest.getPortletSession().
								getAttribute(CURRENT_EDIT_MODE)));

        Map<String, String> profileData = null;
        Object value = 
        	portletRequest.getAttribute("valvatia.webapp.engine.WebAppAccessImpl.RENDERING_MODE_KEY");
        // Only a render has set the mode to normal, and the return URI helpers cast the response
        // to RenderResponse, so an action in silent mode builds no return URIs.
        if ("normal".equals(value)) {
            setReturnURIs(portletRequest, portletResponse);
        }
        
        // Each reader also puts its map in the session; storing the result again below also covers
        // the null returned when there are no preferences, which under the portlet API removes the
        // attribute.
        if (isConfigureMode) {
        	profileData = getConfigureData(portletRequest);
        } else if (isEditDefaultsMode) {
        	profileData = getEditData(portletRequest, true);
        } else {
        	profileData = getEditData(portletRequest, false);
        }
        
        portletRequest.getPortletSession().setAttribute(
                "valvatia.custom.edit.data", profileData);
        // The two-argument overload skips bf_model, so the model comes from the preference or the
        // init parameter; its name is handed to the customizer model as a request attribute.
        String modelName = getPortletModelName(portletRequest, null);
        portletRequest.setAttribute("valvatia.model.name", modelName);
        
		if (isConfigureMode) {
			portletRequest.setAttribute("valvatia.portletConfigureMode",
					new Boolean(true));
		}
		if (isEditDefaultsMode) {
			portletRequest.setAttribute("valvatia.portletEditDefaultsMode",
					new Boolean(true));
		}
        
        // Is it a customization data post?
        String actionName = portletRequest
                        .getParameter("bf_action");
        
        String editPageModel = "factory/adapters/CustomEditPage";  //$NON-NLS-1$
        // PortletInfo comes from the model's instance or, failing that, a freshly obtained WebApp;
        // without it the default customizer page is used.
        PortletInfo portletInfo = getPortletInfo(portletRequest, modelName);
        if (portletInfo != null) {
        	/*
        	 * Tuck the PortletInfo comp var into the request so that the web app
        	 * can obtain inputs and outputs when the customizing page runs
        	 */
        	portletRequest.setAttribute("valvatia.portletInfo", 
        			portletInfo);
        	
        	if (isConfigureMode) {
            	String customConfigurePageModel = portletInfo
            			.getCustomConfigurePageModel();            	
            	if (customConfigurePageModel != null) {
            		editPageModel = customConfigurePageModel;
            	}
        	} else if (isEditDefaultsMode) {
            	String customEditDefaultPageModel = portletInfo
            			.getCustomEditDefaultsPageModel();            	
            	if (customEditDefaultPageModel != null) {
            		editPageModel = customEditDefaultPageModel;
            	}
        	} else {
            	String customEditPageModel = portletInfo.getCustomEditPageModel();            	
            	if (customEditPageModel != null) {
            		editPageModel = customEditPageModel;
            	}
        	}
        }
        
        portletRequest.getPortletSession().setAttribute(
               "valvatia.edit.config.model.name", editPageModel);
        // The customizer runs without a profile, and the posted bf_action, for example Update, is
        // passed through as its action; runModel drops that action when the customizer has no
        // instance in the session yet.
        runModel(portletRequest, portletResponse, editPageModel, null, actionName);
        
        // The remainInCustomizer attribute lets the portlet know if the user wants to stay on the page.
        String customizerProperty =
            (String) portletRequest.getAttribute("valvatia.remainInCustomizer");
        // The customizer model can set valvatia.remainInCustomizer to true during its run to keep
        // the user in the customizer after an Update.
        boolean remainInCustomizer = "true".equals(customizerProperty);

        // if update pressed?
        if ("Update".equals(actionName) && !remainInCustomizer) {
            // Writes the edited map back to preferences for the current customizer kind; the model
            // instance is dropped so the next view picks up the new values.
            doUpdate(portletRequest, actionName, isConfigureMode, isEditDefaultsMode, portletInfo);

            /*
             * After an update, return to view mode with the stored window state.
             */
            if (portletResponse instanceof ActionResponse) {
            	// Only an action response can change the mode, so the return to VIEW with the
            	// saved window state happens only on the action that carried Update.
            	ActionResponse response = (ActionResponse) portletResponse;
                response.setPortletMode(PortletMode.VIEW);
                WindowState state = getWindowState(portletRequest);
                response.setWindowState(state);
            }
        }
    }

	/**
	 * Resets the old customization keys, then writes the session map back under the mode's prefix.
	 * Dropping the model instance before writing matters: buildProfileData rebuilds profile data
	 * only when no instance exists, so without this the next run would keep the old profile.
	 */
	private void doUpdate(PortletRequest portletRequest, String actionName,
			boolean isConfigureMode, boolean isEditDefaultsMode,
			PortletInfo portletInfo) throws ReadOnlyException,
			ValidatorException, IOException, PortletException {
		String modelName = getPortletModelName(portletRequest, null);
		if ("Update".equals(actionName)) {
			if (isConfigureMode) {
				// Each kind resets its own prefix plus bpf., which clearCustomizationData adds;
				// edit-defaults also resets bpf_edit., because updateEditDefaultsData may write to
				// either prefix.
				clearCustomizationData(portletRequest, "bpf_config.");
			} else if (isEditDefaultsMode) {
				clearCustomizationData(portletRequest, "bpf_edit.");
				clearCustomizationData(portletRequest, "wpf_edit_defaults.");
			} else {
				clearCustomizationData(portletRequest, "bpf_edit.");
			}

			// Clear all session data if the clearPortletData parameter is set
			String value = portletRequest
					.getParameter("clearPortletData");
			// With clearPortletData=true the preferences stay as the reset left them, the session
			// maps and the model instance are dropped, and nothing is written back.
			if ("true".equals(value)) {
				portletRequest.getPortletSession().removeAttribute(
						"valvatia.profiles.custome.value.map");
				portletRequest.getPortletSession().removeAttribute(
						"valvatia.custom.edit.data");
				removeModelInstance(portletRequest, modelName);
				return;
			}
			Map<String, String> profileData = (Map<String, String>) portletRequest
					.getPortletSession().getAttribute(
							"valvatia.custom.edit.data");

			// A missing or empty map writes nothing, and the instance is kept in that case.
			if (profileData != null && profileData.size() > 0) {
				removeModelInstance(portletRequest, modelName);
				if (isConfigureMode) {
					updateConfigData(portletRequest, profileData);
					// Storing isPortletConfigured=true makes portletNeedsConfigure stop sending
					// this portlet to the not-configured model.
					setPortletConfigured(portletRequest, true);
				} else if (isEditDefaultsMode) {
					updateEditDefaultsData(portletRequest, profileData,
							portletInfo);
				} else {
					updateEditData(portletRequest, profileData);
				}
			}
		}
	}

    /**
     * The instance object is removed from the application-scoped list before its session key is
     * dropped, since the list holds the same object that key points to; when there is no list,
     * only the key is removed.
     */
    private void removeModelInstance(PortletRequest portletRequest,
			String modelName) {
    	String modelKey = StringUtil.strcat("valvatia.webApp.Instance.",
				modelName);
		PortletSession session = portletRequest.getPortletSession();
		List models = (List) session.getAttribute("valvatia.portlet.instance.list",
        		PortletSession.APPLICATION_SCOPE);
		if (models != null) {
			Object webAppInstanceData = session.getAttribute(modelKey);
			if (webAppInstanceData != null) {
				models.remove(webAppInstanceData);
			}
		}
		session.removeAttribute(modelKey);
	}

	/**
	 * The preference is stored right away, independent of the store calls that write the
	 * customization values.
	 */
	private void setPortletConfigured(PortletRequest portletRequest, boolean portletConfigured)
			throws PortletException, IOException {
        PortletPreferences prefs = portletRequest.getPreferences();
        prefs.setValue("isPortletConfigured", String.valueOf(portletConfigured));
        prefs.store();			
	}
	
    /**
     * Runs the model's _gen_user_help_page as an action on the existing instance and then restores
     * the page the instance was on, so VIEW returns to where the user was. Without an instance in
     * the session nothing is written; without that page a localized message is written instead.
     */
    protected void doHelp(RenderRequest request,
                        RenderResponse response)
        throws PortletException, IOException {
        String modelName = getPortletModelName(request);
        WebAppInstanceData webAppInstanceData =
            (WebAppInstanceData) request.getPortletSession().getAttribute
                (
                    StringUtil.strcat("valvatia.webApp.Instance.", modelName));
        if (webAppInstanceData != null) {
            WebApp webApp = webAppInstanceData.getWebApp();
            if (webApp.getPage("_gen_user_help_page") != null) {
                String currentPage = webAppInstanceData.getCurrentPage();
                runModel(request, response, modelName, null, "_gen_user_help_page");
                webAppInstanceData.setCurrentPage(currentPage);
            }
            else {
                writeMessage(response, Messages168
                    .getString("WebAppRunnerPortlet.No_Help_Page_Specified")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Nothing to clean up when the portlet is destroyed.
     * @see javax.portlet.GenericPortlet#destroy() 
     */
    public void destroy() {
		
    }
    
    /**
     * @see javax.portlet.GenericPortlet#getPortletName()
     */
    public String getPortletName() {
        return super.getPortletName();
    }

    protected void setReturnURIs(
        PortletRequest portletRequest,
        PortletResponse portletResponse)
        throws PortletModeException, WindowStateException {
        // Update is an action URL with bf_action=Update, which doAction routes through
        // doEditInternal to doUpdate; Cancel is a render URL back to VIEW with the window state
        // doView saved.
        WindowState state = getWindowState(portletRequest);
        // Get the action URL that posts an "update"
        String uri = getUpdateReturnURI(portletResponse);
        portletRequest.setAttribute("update.return.uri", uri);
        // Get the URL for returning to view mode with the stored window state on a "cancel"
        uri = getCancelReturnURI(portletResponse, state);
        portletRequest.setAttribute("cancel.return.uri", uri);
    }

	/**
	 * Turns the string saved by setWindowState back into a WindowState: missing or empty gives
	 * NORMAL, the three standard names give their constants, and any other name gives a new
	 * WindowState with that name.
	 */
	private WindowState getWindowState(PortletRequest portletRequest) {
		String state = (String) portletRequest.getPortletSession().getAttribute(
                          CURRENT_WINDOW_STATE);
        if (StringUtil.isEmpty(state) || state.equals(WindowState.NORMAL.toString())) {
        	return WindowState.NORMAL;
        } else if (state.equals(WindowState.MAXIMIZED.toString())) {
        	return WindowState.MAXIMIZED;
        } else if (state.equals(WindowState.MINIMIZED.toString())) {
        	return WindowState.MINIMIZED;
        } else {
        	return new WindowState(state);
        }
	}

	/**
	 * Called on each VIEW render, so the stored value is the window state of the latest view.
	 */
	private void setWindowState(RenderRequest portletRequest) {
        WindowState state = portletRequest.getWindowState();
        if (state != null) {
		   portletRequest.getPortletSession().setAttribute(CURRENT_WINDOW_STATE,
		                         state.toString());
        }
	}
    
    protected String getUpdateReturnURI(PortletResponse portletResponse)
        throws PortletModeException, WindowStateException {
        // The cast needs a render response; doEditInternal calls this only in the normal rendering
        // mode that doDispatch sets.
        PortletURL portletURL = ((RenderResponse) portletResponse).createActionURL();
        portletURL.setParameter("bf_action", "Update");
        return portletURL.toString();
    }

    protected String getCancelReturnURI(PortletResponse portletResponse, WindowState state)
        throws PortletModeException, WindowStateException {
        // The cancel URL carries no parameters, so returning through it runs the model with
        // _valvatia_show_current_page.
        PortletURL portletURL = ((RenderResponse) portletResponse).createRenderURL();
        portletURL.setPortletMode(PortletMode.VIEW);
        portletURL.setWindowState(state);
        return portletURL.toString();
    }
    /**
     * Loop through the preferences and get the data for the Edit page.
     * @param portletRequest
     * @return Map that contains edit data
     */
    private Map<String, String> getEditData(PortletRequest portletRequest, boolean includeEditDefaults) {
        // Returns null when the portlet has no preferences at all, otherwise a map, possibly
        // empty, keyed by the name without its prefix. Sorted order makes later prefixes override
        // earlier ones: for suffix x, bpf.x is read before bpf_edit.x because a dot sorts before
        // an underscore, and wpf_edit_defaults.x comes last because w follows b, so in
        // edit-defaults mode it wins.
        Map<String, String> profileData = null;
        PortletPreferences portletData = portletRequest.getPreferences();
        // sorted, so the customized values override the bpf. defaults that a reset restores
        Enumeration<String> names = Collections.enumeration(new TreeSet<String>(Collections.list(portletData.getNames())));
        if (names.hasMoreElements()) {
        	// The map goes into the session before it is filled; the same object is filled
        	// afterwards, so the session holds the final content.
        	profileData = new HashMap<String, String>();
        	// We are in edit mode, so store it in the session.
        	portletRequest.getPortletSession().setAttribute("valvatia.custom.edit.data",
            		profileData);        	
        	while (names.hasMoreElements()) {
        		String name = names.nextElement();
        		if (name.startsWith("bpf_edit.") ||
        				name.startsWith("bpf.") 
        				|| (includeEditDefaults && name.startsWith("wpf_edit_defaults.")) ) {
        			// A null value is skipped, so the entry keeps whatever an earlier prefix put
        			// there for the same name.
        			String attrValue = portletData.getValue(name, null);
        			
        			if (name.startsWith("bpf_edit.")) {
        				name = name.substring("bpf_edit.".length());
        			} else if (name.startsWith("wpf_edit_defaults.")) {
        				name = name.substring("wpf_edit_defaults.".length());
        			} else {
        				name = name.substring("bpf.".length());
        			}
        			if (attrValue != null) {
        				profileData.put(name, attrValue);
        			}
        		}	
        	}
        }
        return profileData;
    }

    /**
     * Store the updated editable data in the portlet preferences.
     * @param portletRequest
     * @param profileData - Map (profileset name, profile value)
     * @throws IOException 
     * @throws PortletException 
     */
    private void updateEditData(PortletRequest portletRequest, Map<String, String> profileData) 
    		throws PortletException, IOException {
        // Each entry is written back as bpf_edit. plus its key, e.g. Region:color=blue becomes
        // bpf_edit.Region:color=blue, and one store persists them all; doUpdate reset the old
        // bpf_edit. and bpf. keys beforehand.
        PortletPreferences portletData = portletRequest.getPreferences();
    	Iterator<String> keys = profileData.keySet().iterator();
		while (keys.hasNext()) {
			String key =  keys.next();
			String value =  profileData.get(key);
			key = StringUtil.strcat("bpf_edit.",key);
			portletData.setValue(key,value);
		}
	    portletData.store();
    }
    /**
     * Store the updated editable data in the portlet preferences for EditDefaults mode.
     * 
     * @param portletRequest
     * @param profileData
     * @param portletInfo 
     * @throws PortletException
     * @throws IOException
     */
	private void updateEditDefaultsData(PortletRequest portletRequest,
			Map<String, String> profileData, PortletInfo portletInfo) 
			throws PortletException, IOException {
        // Keys whose profile set is one of PortletInfo's explicit or remapped edit-defaults sets
        // go under wpf_edit_defaults., the rest under bpf_edit.; e.g. with Region remapped,
        // Region:color is stored as wpf_edit_defaults.Region:color and Tier:level as
        // bpf_edit.Tier:level.
        PortletPreferences portletData = portletRequest.getPreferences();
        //The wpf_edit_defaults. prefix is used for explicit and remapped profiles
        Collection<ProfileSet> ce = portletInfo.getExplicitEditDefaultsProfileSets();
        Collection<ProfileSet> cr = portletInfo.getRemappedEditDefaultsProfileSets();
    	Iterator<String> keys = profileData.keySet().iterator();
		while (keys.hasNext()) {
			String key =  keys.next();
			String value =  profileData.get(key);
			if ( isEditDefaultsProfileSet(key,ce, cr) ) {
				key = StringUtil.strcat("wpf_edit_defaults.",key);
			} else {
				key = StringUtil.strcat("bpf_edit.",key);
			}
			portletData.setValue(key,value);
		}
		portletData.store();
	}

	/*
	 * Return whether the key belongs to an explicit or remapped edit-defaults profile set
	 */
	private boolean isEditDefaultsProfileSet(String key,Collection<ProfileSet> ce, Collection<ProfileSet> cr) { 
		// Reduces the key to its profile set name before matching: _explicit_profile:Region and
		// Region:color both become Region, and a key without a colon is compared as it is. With
		// neither collection present, no key counts as edit-defaults.
		if (ce == null && cr == null) {
			return false;
		}
		//In case we have a defined explicit value
		if (key.startsWith("_explicit_profile:")) {
			key = key.substring("_explicit_profile:".length());
		}
		//In case we have an attribute name
		int idx = key.indexOf(':');
		if (idx != -1) {
			key = key.substring(0, idx);
		}
		if (ce != null && matchProfileSet(ce, key)) {
			return true;
		}
		if (cr != null && matchProfileSet(cr, key)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Compares set names exactly, case included, and returns at the first match.
	 */
	private boolean matchProfileSet(Collection<ProfileSet> cr, String key) {
		Iterator<ProfileSet> i = cr.iterator();
		while (i.hasNext()) {
			ProfileSet ps = i.next();
			if (ps.getName().equals(key)) {
				return true;
			}
		}
		return false;
	}

	/**
     * Loop through the preferences and get the data for the configure page.
     * @param portletRequest
     * @return Map that contains configure data
     */
    private Map<String, String> getConfigureData(PortletRequest portletRequest) {
        // Works like getEditData for bpf_config. and bpf. keys: bpf.x sorts before bpf_config.x,
        // so the configured value overrides the default. Returns null when there are no
        // preferences at all.
        Map<String, String> profileData = null;
        PortletPreferences portletData = portletRequest.getPreferences();
        // sorted, so the customized values override the bpf. defaults that a reset restores
        Enumeration<String> names = Collections.enumeration(new TreeSet<String>(Collections.list(portletData.getNames())));
        if (names.hasMoreElements()) {
        	profileData = new HashMap<String, String>();
        	// We are in configure mode, so store it in the session.
        	portletRequest.getPortletSession().setAttribute("valvatia.custom.edit.data",
            		profileData);        	
        	while (names.hasMoreElements()) {
        		String name = names.nextElement();
        		if (name.startsWith("bpf_config.") ||
        				name.startsWith("bpf.")) {
        			String attrValue = portletData.getValue(name, null);
        			if (name.startsWith("bpf_config.")) {
        				name = name.substring("bpf_config.".length());
        			} else {
        				name = name.substring("bpf.".length());
        			}
        			
        			if (attrValue != null) {
        				profileData.put(name, attrValue);
        			}
        		}	
        	}
        }
        return profileData;
    }
    
    /**
     * Store the updated configure data in the portlet preferences.
     * @param portletRequest
     * @param profileData - Map (profileset name, profile value)
     * @throws IOException 
     * @throws PortletException 
     */
    private void updateConfigData(PortletRequest portletRequest, Map<String, String> profileData) 
    		throws PortletException, IOException {
    	
        // Each entry is written back as bpf_config. plus its key and persisted with one store;
        // doUpdate then marks the portlet as configured.
        PortletPreferences portletData = portletRequest.getPreferences();
    	Iterator<String> keys = profileData.keySet().iterator();
		while (keys.hasNext()) {
			String key =  keys.next();
			String value =  profileData.get(key);
			key = StringUtil.strcat("bpf_config.",key);
			portletData.setValue(key,value);
		}
	    portletData.store();
    }
    
    /**
     * Every preference with the given prefix or the bpf. prefix is reset, which under the portlet
     * API restores the deployment default or removes the key. Names are gathered before resetting
     * so the enumeration is not walked while preferences change, and store is skipped when nothing
     * matched.
     */
    private void clearCustomizationData(PortletRequest portletRequest, String prefix)
            throws ReadOnlyException, ValidatorException, IOException {
        List<String> removeKeys = new ArrayList<String>();
        PortletPreferences portletData = portletRequest.getPreferences();
        Enumeration<String> names = portletData.getNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            if (name.startsWith(prefix)
                    || name.startsWith("bpf.")) {
                removeKeys.add(name);
            }
        }

        Iterator<String> iter = removeKeys.iterator();
        while (iter.hasNext()) {
            String name = iter.next();
            portletData.reset(name);
        }
        if (removeKeys.size() > 0) {
            portletData.store();
        }		
	}

	/**
	 *  Runs the Valvatia App Page
	 * @param request
	 * @param response
	 * @throws IOException
	 */
    public void runModel(PortletRequest request, PortletResponse response) 
    throws IOException {
    	
	// The model and the action both come from the request, with bf_action as the action, which may
	// be null.
	String actionName = request.getParameter("bf_action");
	String modelName = getPortletModelName(request);
	runModel(request, response, modelName, actionName);
    }
    
    public void runModel(PortletRequest portletRequest, PortletResponse portletResponse, 
    		String modelName, String actionName)
    throws IOException {
    	
    	// Chooses model and profile: a portlet that requires configuring and is not yet configured
    	// runs factory/adapters/not_configured with neither profile nor action. Otherwise the
    	// profile is bf_profile or the profile init parameter, and buildProfileData replaces it
    	// with an explicit profile name built from preferences when the model has no instance yet.
    	String profileName = null;
    	/* A portlet that still needs configuring runs the not-configured model instead
    	 */
        boolean portletNeedsConfigure = portletNeedsConfigure(portletRequest, modelName);
        if (portletNeedsConfigure) {
         	modelName = "factory/adapters/not_configured";
        	actionName = null;        	
        } else {
        	String defaultProfileName = getPortletConfig().getInitParameter(PROFILE_PROPERTY);
        	profileName = portletRequest.getParameter("bf_profile");        	
            if (profileName == null || profileName.length() == 0) {
                profileName = defaultProfileName;
            } 
            profileName = buildProfileData(portletRequest, modelName, profileName);
        }
        
    	runModel(portletRequest, portletResponse, modelName, profileName, actionName);
    }

    public void runModel(PortletRequest portletRequest, PortletResponse portletResponse, 
    		String modelName, String profileName, String actionName)
    throws IOException {
        /*
         * Without a model instance in the session, ignore the action and
         * show the current page.
         */
        if (portletRequest.getPortletSession()
                    .getAttribute(
                        "valvatia.webApp.Instance." + modelName)
                    == null) {
            actionName = null;
         }

        // Container info, the URL mapper, the navigation state handler and the other attributes
        // are all put on the request before it is wrapped and passed to the runner.
        setContainerInfo(portletRequest);  // initialize portal info (if not already init'd)

    	setURLMapper(portletRequest, portletResponse, modelName);
    	
    	/*
    	 * Set up the portlet render parameter based navigation state handler
    	 */
        RenderParameterNSH nsh = null;
    	// true and all create a handler with its flag false, portlet creates one with the flag
    	// true; any other value, including null, runs without one.
    	if ("true".equalsIgnoreCase(useRenderParameterNSH) 
       			|| "all".equalsIgnoreCase(useRenderParameterNSH) 
    			|| "portlet".equalsIgnoreCase(useRenderParameterNSH)) {
    		nsh = new RenderParameterNSH(
    				portletRequest, 
    				portletResponse,
    				"portlet".equalsIgnoreCase(useRenderParameterNSH));
    		portletRequest.setAttribute("valvatia.NavigationStateHandler", nsh);
    	} 

    	setTagSuppressionAttributes(portletRequest);
    	setRequestAttributes(portletRequest, portletResponse);
      
    	HttpServletRequestWrapper req = wrapRequest(portletRequest);
    	HttpServletResponseWrapper res = wrapResponse(portletResponse);
    	// Inputs are collected from the wrapped request's parameters; a multipart request outside
    	// view mode also has its upload data processed.
    	RequestInputs requestInputs = createRequestInputs(req, modelName);
        if (actionName == null) {
            actionName = "_valvatia_show_current_page";
        }
        
        // A null action has just been replaced by _valvatia_show_current_page, so the runner
        // always receives an action name.
        webAppRunner.doRequest(req, res, modelName, actionName, profileName, requestInputs);
       
        
        /*
         * On an action, pass the pages tracked by the navigation state handler
         * on as render parameters.
         */
        if (portletResponse instanceof ActionResponse && nsh != null) {
        	// After an action, each non-null page the handler tracked is copied into a render
        	// parameter under its key, so the following render requests carry the navigation
        	// state.
        	ActionResponse actionResponse = (ActionResponse) portletResponse;
        	Map pages = nsh.getPagesMap();
        	Iterator iterator = pages.keySet().iterator();
        	while (iterator.hasNext()) {
        		String key = (String) iterator.next();
        		String page = (String) pages.get(key);
        		if (page != null) {
        			actionResponse.setRenderParameter(key, page);
        		}
        	}
        }
	}

	/**
	 * Portal info is fetched, and single portlet refresh decided, only while containerInfo is
	 * still null; later requests reuse the cached string. Any exception leaves the fields as they
	 * were and skips the request attribute.
	 */
	private void setContainerInfo(PortletRequest portletRequest) {
        try {
        	if (containerInfo == null) {
				containerInfo = portletRequest.getPortalContext().getPortalInfo();
				supportsSinglePortletRefresh = versionSupportsSinglePortletRefresh(containerInfo);
        	}
			if (containerInfo != null) {
				portletRequest.setAttribute("wpf.portal.server.info", containerInfo);
			}
		} catch (Exception ignore) {
			// ignore
		}	
	}
	
	/**
	 * Puts what the engine runs with into request attributes and the session. runModel,
	 * getModelInstance and fireEvent each call it, so the request and response objects placed here
	 * are always the ones of the current call.
	 */
	private void setRequestAttributes(PortletRequest portletRequest, PortletResponse portletResponse) {
        /* Prevent web app engine from setting cache-control headers that only pertain to 
         * HTTP requests.
         */
        portletRequest.setAttribute("valvatia.SkipSetHeaders", "true");
    	portletRequest.setAttribute("valvatia.JspPath", jspPath);

        // The handler class name goes into the session rather than the request.
        portletRequest.getPortletSession().setAttribute(
                UserInfoHandlerFactory.USER_INFO_HANDLER_KEY, 
                userInfoHandler);

        if (credVaultHandler != null && credVaultHandler.length() > 0) {
        	portletRequest.setAttribute("wpf.credential.vault.handler", credVaultHandler);
        }
        PropertyBrokerManager propertyBrokerManager = getPropertyBrokerManager(portletRequest, portletResponse);
        if (propertyBrokerManager != null) {
        	portletRequest.setAttribute("wpf.property.broker.manager", propertyBrokerManager);
        }
        portletRequest.setAttribute("valvatia.portlet.portletRequest", portletRequest);
        
        portletRequest.setAttribute("valvatia.portlet.portletResponse", portletResponse);
        portletRequest.setAttribute("valvatia.portlet.container.type", getContainerType());
        portletRequest.setAttribute("valvatia.websphere.portlet.config", getPortletConfig());
        portletRequest.setAttribute("valvatia.RuntimePlatformType",
        		RuntimePlatformType.PORTLET_PLATFORM_TYPE);
        
        /*
         * Always set in application scope; also set in portlet scope when the
         * portlet property asks for it
         */
        portletRequest.getPortletSession().setAttribute("valvatia.RuntimePlatformType",
        		RuntimePlatformType.PORTLET_PLATFORM_TYPE, PortletSession.APPLICATION_SCOPE);
        if (runtimePlatformTypeInPortletSession) {
            portletRequest.getPortletSession().setAttribute("valvatia.RuntimePlatformType",
            		RuntimePlatformType.PORTLET_PLATFORM_TYPE, PortletSession.PORTLET_SCOPE);
        }
        VariableDataStore dataStore = new JSR168VariableDataStore(portletRequest.getPortletSession());
        portletRequest.setAttribute("valvatia.variable.data.store", dataStore);
        OuterSessionAccessor outerSessionAccessor = new JSR168OuterSessionAccessor(portletRequest);
        portletRequest.setAttribute("valvatia.outer.session.accessor", outerSessionAccessor);
        
        // For a render response with namespace ns_ in VIEW this gives ns_view_PF_SmartRefreshID,
        // so each portlet and mode gets its own page fragment ID.
        portletRequest.setAttribute("valvatia.smartRefreshID",
        		getNamespace(portletResponse) + portletRequest.getPortletMode() + SMART_REFRESH_ID_SUFFIX);
	}

	protected PropertyBrokerManager getPropertyBrokerManager(
			PortletRequest portletRequest, PortletResponse portletResponse) {
		// The XPD runtime takes precedence over the broker service; with neither, null is returned
		// and setRequestAttributes sets no broker attribute.
		PropertyBrokerManager propertyBrokerManager = null;
		if (isXPD) {
			propertyBrokerManager = new XPDPBManager(portletRequest);
		} else if (pbService != null) {
			propertyBrokerManager = new JSR168PBManager(portletRequest, portletResponse, pbService);
		}
		return propertyBrokerManager;
	}

	/**
	 * The container type goes into the valvatia.portlet.container.type request attribute on each
	 * run.
	 */
	protected String getContainerType() {
		return "JSR168";
	}
	
	/**
	 * Treats the portal info as name/version. With forceSinglePortletRefresh set, the result is
	 * true outright. Otherwise, e.g. Portal/6.1.0 gives major 6 and minor 1, so true; Portal/6.0
	 * and Portal/6 give false; Portal/7 gives true; Portal/5.1, text without a slash, or a
	 * non-numeric version give false.
	 */
	private boolean versionSupportsSinglePortletRefresh(String containerInfo) {
		if (BSConfig.getPropertyBoolean(
				"valvatia.PartialPageRefresh.forceSinglePortletRefresh", false)) {
			return true;
		}
		try {
			if (containerInfo == null) {
				return false;
			}
			String[] parts = StringUtil.tokenize(containerInfo, "/", false);  //$NON-NLS-1$
			if (parts == null || parts.length < 2) {
				return false;
			}
			String version = parts[1];
			if (version == null || version.length() < 1) {
				return false;
			}
			String[] versionParts = StringUtil.tokenize(version, ".", false); //$NON-NLS-1$
			if (versionParts == null || versionParts.length < 1) {
				return false;
			}
			int major = Integer.parseInt(versionParts[0]);
			if (major <= 5) {
				return false;
			}
			if (major > 6) {
				return true;
			}
			if (versionParts.length < 2) {
				return false;
			}
			int minor = Integer.parseInt(versionParts[1]);
			if (minor != 0) {
				return true;  // 6.x with x other than 0
			}
			return false;
		} catch (Exception e) {
			return false;  // if we have an error, assume that single portlet refresh is not supported
		}
	}
	/**
	 * When no model instance exists yet, stores the profile data built from the preferences
	 * in the portlet session and returns the explicit profile name built from it.
	 * @param portletRequest
	 * @param modelName
	 * @param profileName
	 * @return the profile name to use
	 */
	private String buildProfileData(PortletRequest portletRequest,
			String modelName, String profileName) {

        // Profile data is only rebuilt while the model has no instance in the session; once an
        // instance exists, the given name is returned unchanged. A non-empty map is kept in the
        // session and its explicit entries become the profile name, while an empty map removes any
        // earlier one.
        WebAppInstanceData webAppInstanceData =
            (WebAppInstanceData) portletRequest.getPortletSession().getAttribute
                (StringUtil.strcat("valvatia.webApp.Instance.",
                		                  modelName));
        if (webAppInstanceData == null) {
        	Map<String, Object> profileData = buildProfileSetMap(portletRequest);
			if (profileData.size() > 0) {
				portletRequest.getPortletSession().setAttribute("valvatia.profiles.custome.value.map", profileData);
				profileName = buildExplicitProfileName(profileData);
			} else {
				portletRequest.getPortletSession().removeAttribute("valvatia.profiles.custome.value.map");				
			}
        }
        return profileName;
    }

	/**
	 * Build a map of the profile data stored in the preferences.
	 * @param portletRequest
	 */
    private Map<String, Object> buildProfileSetMap(PortletRequest portletRequest) {
        // Collects values from all five customization prefixes. Sorted order decides overrides for
        // the same suffix x: bpf.x, then bpf_config.x, bpf_edit.x, wpf_edit_defaults.x and
        // wpf_pov.x, so each later value replaces the one set before it.
        Map<String, Object> profileData = new HashMap<String, Object>();
		PortletPreferences prefs = portletRequest.getPreferences();
		// sorted, so the customized values override the bpf. defaults that a reset restores
		Enumeration<String> names = Collections.enumeration(new TreeSet<String>(Collections.list(prefs.getNames())));
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			if (name.startsWith("bpf.")) {
				String attrName = name.substring("bpf.".length());
				String attrValue = prefs.getValue(name, null);
				addProfileValue(profileData, attrName, attrValue);
			} else if (name.startsWith("bpf_edit.")) {
				String attrName = name.substring("bpf_edit.".length());
				String attrValue = prefs.getValue(name, null);
				addProfileValue(profileData, attrName, attrValue);
			} else if (name.startsWith("wpf_edit_defaults.")) {
				String attrName = name.substring("wpf_edit_defaults.".length());
				String attrValue = prefs.getValue(name, null);
				addProfileValue(profileData, attrName, attrValue);
			} else if (name.startsWith("bpf_config.")) {
				String attrName = name.substring("bpf_config.".length());
				String attrValue = prefs.getValue(name, null);
				addProfileValue(profileData, attrName, attrValue);
			} else if (name.startsWith("wpf_pov.")) {
				String attrName = name.substring("wpf_pov.".length());
				String attrValue = prefs.getValue(name, null);
				addProfileValue(profileData, attrName, attrValue);
			}
		}
		return profileData;
    }

	/**
	 * Handles two kinds of names: _explicit_profile:Set keeps the raw string for
	 * buildExplicitProfileName and drops nulls, while Set:entry loads profile set Set once per map
	 * and sets entry in its Default profile. Names of neither form, and sets the repository does
	 * not return, are ignored.
	 */
	private void addProfileValue(Map<String, Object> profileData, String name, String attrValue) {
		if (name.startsWith("_explicit_profile:")) {
			// This is a representation of an explicit profile, so just save the 
			// name and value so we can build our string later.
			if (attrValue != null) {
				profileData.put(name, attrValue);
			}
		} else {
			int index = name.indexOf(':');
			if (index != -1) {
				// Figure out the name of the profile set entry and the attribute.
				String profileSetName = name.substring(0, index);
				String entryName = name.substring(index + 1);
				ProfileSet profileSet = (ProfileSet) profileData.get(profileSetName);
				if (profileSet == null) {
					// Get the profile set from the repository
					profileSet = profileStorage.getProfileSet(profileSetName, "Default");
					if (profileSet != null) {
						profileData.put(profileSetName, profileSet);
						profileSet.calculateProfileValues();
					}
				}
				if (profileSet != null) {
					Profile profile = profileSet.getProfile("Default");
					if (profile == null) {
						profile = new Profile("Default");
						profileSet.addProfile(profile);
						profileSet.calculateProfileValues();
					}
					if (attrValue == null) {
						// A null preference value is stored as the text null rather than skipped.
						attrValue = "null";
					}	
					ProfileValue profileValue = profile.getValue(entryName);
					if (profileValue == null) {
						// E.g. Region:color=blue adds a value color=blue to Region's Default
						// profile, or overwrites the color value already there.
						profileValue = new ProfileValue(entryName, attrValue);
						profile.addValue(profileValue);
					} else {
						profileValue.setData(attrValue);
					}
					
				}	
			}
		}
	}

	/**
	 * Joins the explicit entries as set!value pairs separated by $, e.g.
	 * _explicit_profile:Region=East and _explicit_profile:Tier=Gold give Region!East$Tier!Gold or
	 * Tier!Gold$Region!East, following the HashMap's iteration order. Profile set entries are
	 * skipped, so a map without explicit entries yields an empty name.
	 */
	private String buildExplicitProfileName(Map<String, Object> profileData) {
		StringBuffer explicitName = new StringBuffer();
        Iterator<String> iterator = profileData.keySet().iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            if (name.startsWith("_explicit_profile:")) {
            	if (explicitName.length() > 0) {
            		explicitName.append("$");
            	}
            	String value = (String) profileData.get(name);
            	name = name.substring("_explicit_profile:".length());
            	explicitName.append(name);
            	explicitName.append("!");
            	explicitName.append(value);
            } 
        }
		return explicitName.toString();
	}
	
	/**
	 * Marks the page as already inside HTML, HEAD and BODY, so the model's output is a fragment
	 * inside the portal page.
	 */
	protected void setTagSuppressionAttributes(PortletRequest request) {
	   // Suppress the HTML tags they will duplicate what the container 
	   // has for JSR168
       request.setAttribute("valvatia.page.in_HTML","true");  //$NON-NLS-1$
       request.setAttribute("valvatia.page.in_HEAD","true");  //$NON-NLS-1$
       request.setAttribute("valvatia.page.in_BODY","true");  //$NON-NLS-1$
    }

    /**
     * Builds the set of parameters that represent the inputs specified for the request.
     * @param portletRequest
     * @param modelName 
     * @return the request inputs
     * @throws IOException 
     */
    protected RequestInputs createRequestInputs(HttpServletRequest portletRequest, 
    		String modelName) 
    throws IOException {
       // View requests are recognised by the view.mode attribute that render sets; only non-view
       // multipart requests get upload processing.
       RequestInputsImpl requestInputs = new RequestInputsImpl();
       boolean isViewRequest = portletRequest.getAttribute("valvatia.portlet.view.mode") != null;
       getRequestInputs(requestInputs, portletRequest, isViewRequest); 
       if (! isViewRequest && webAppRunner.isMultipartRequest(portletRequest)) {
    	   webAppRunner.getRequestProcessUploadData(portletRequest, requestInputs, isViewRequest, modelName);
       }
       return requestInputs;
    }
    
	/**
	 * Each parameter is passed on with all its values as a list; null names and names without
	 * values are skipped.
	 */
	private void getRequestInputs(RequestInputsImpl inputs, HttpServletRequest req, boolean isViewRequest) {
		Enumeration<String> en = req.getParameterNames();
		while (en.hasMoreElements()) {
			String name = en.nextElement();
			if (name == null || (isViewRequest && name.equals("_bowStEvent"))) {
				continue;  // the event parameter is not passed on for view requests
			}
			String[] vals = req.getParameterValues(name);
			if (vals == null) {
				continue;
			}
			inputs.setNamedInputs(name, Arrays.asList(vals));
		}
	}

    /*
     * Use bf_model parameter to set the specific model to run OR get it from the preferences
     * established in edit mode OR get it from the portlet initialization parameters defined by the 
     * portlet developer
     */
    
    protected String getPortletModelName(PortletRequest portletRequest) throws IOException {
    	
    	// Looks for the model in order: the bf_model parameter, decoded through PortalURLMapper,
    	// then the model preference, then the model init parameter.
    	String modelName = portletRequest.getParameter("bf_model");
    	
    	if (! StringUtil.isEmpty(modelName)) {
    		modelName = PortalURLMapper.decodeModelName(portletRequest, modelName);
    	}
    	modelName = getPortletModelName(portletRequest, modelName);
        return modelName;
    }
    
    private String getPortletModelName(PortletRequest portletRequest,
			String modelName) {
		if (StringUtil.isEmpty(modelName)) {
    		modelName = portletRequest.getPreferences()
    			.getValue(MODEL_PROPERTY, null);
    	}
    	if (StringUtil.isEmpty(modelName)) {
    		modelName = getPortletConfig().getInitParameter(MODEL_PROPERTY);
    	}
    	// The text none, or no value at all, gives factory/adapters/model_not_set; any other name
    	// goes through cleanUpModelID.
    	if (modelName != null && modelName.length() != 0 &&
    			! modelName.equals("none")) {
    		modelName = SourceModelManager.cleanUpModelID(modelName);
     	} else {
    		modelName = "factory/adapters/model_not_set";
    	}
		return modelName;
	}

	protected WebAppRequestRunner getModelInstance(PortletRequest portletRequest, PortletResponse portletResponse) throws IOException {
		String modelName = getPortletModelName(portletRequest);
    	return getModelInstance(portletRequest, portletResponse, modelName);
    }

    /**
     * Gets a request runner for the model, using the profile data from the request and preferences.
     * @param portletRequest
     * @param portletResponse
     * @param modelName
     * @return the request runner for the model
     * @throws IOException
     */
    protected WebAppRequestRunner getModelInstance(PortletRequest portletRequest, PortletResponse portletResponse, String modelName)
            throws IOException {
        // Prepares the request as runModel does, with URL mapper, request attributes, profile data
        // and inputs, but asks the runner for a request runner instead of running an action. Here
        // the default profile comes from the profile preference.
        String defaultProfileName = portletRequest.getPreferences().getValue(PROFILE_PROPERTY, null);
        String profileName = portletRequest.getParameter("bf_profile");
        if (profileName == null || profileName.length() == 0) {
            profileName = defaultProfileName;
        } 
        setURLMapper(portletRequest, portletResponse, modelName);
        setRequestAttributes(portletRequest, portletResponse);
        profileName = buildProfileData(portletRequest, modelName, profileName);
        HttpServletRequestWrapper req = wrapRequest(portletRequest);
        HttpServletResponseWrapper res = wrapResponse(portletResponse);
        RequestInputs requestInputs = createRequestInputs(req, modelName);
        
        return webAppRunner.getWebAppRequestRunner(req, res, modelName, profileName, requestInputs);
    }
    
    /**
     * Does generic work to set up the portal URL mapper, which maps the portal
     * URLs to Valvatia web app Model/Page pairs.
     * @param portletRequest
     * @param portletResponse
     * @param modelName
     */
	protected void setURLMapper(PortletRequest portletRequest,
			PortletResponse portletResponse, String modelName) {
		// A fresh mapper is built on each call through createPortalURLMapper, so subclasses can
		// supply their own class; it is stored under two attribute names.
		HttpServletRequestWrapper req = wrapRequest(portletRequest);
		
		// Set up the URL Mapper for this type of Portlet.
		PortalURLMapper mapper = createPortalURLMapper();
		mapper.setRequest(req);
		mapper.setResponse(portletResponse);
		mapper.setModelName(modelName);
		// The first request without a configured context fixes the value for the whole portlet
		// instance.
		if (valvatiaContext == null || valvatiaContext.length() == 0) {
			valvatiaContext = portletRequest.getContextPath();
		}
		mapper.setValvatiaContext(valvatiaContext);
		
		// Pass the URL Mapper to WebAppEngine via the request
		portletRequest.setAttribute("valvatia.URLMapper",
				mapper);
		portletRequest.setAttribute("valvatia.BaseURLMapper", mapper);

		String contentURL = mapper.getAbsoluteContentURL(req);
		portletRequest.setAttribute("valvatia.absoluteContentURL", contentURL);
		portletRequest.setAttribute("valvatia.ContextPath", valvatiaContext);
		
		// Set the controller servlet URL
		String servletName = BSConfig.getProperty("server.defaultServletName", "webengine"); //$NON-NLS-1$ //$NON-NLS-2$	
		// E.g. content URL /ctx with the default servlet name webengine gives /ctx/webengine.
		String url = StringUtil.strcat(contentURL, "/", servletName); //$NON-NLS-1$
		portletRequest.setAttribute("valvatia.portlet.servlet.url", url);
        
        // Runs last, so the partial page refresh mapper is added next to the mapper set above.
        setAjaxURLMappers(portletRequest, portletResponse);
	}
    
    /*
     * Utility method to write a message to the portlet response.
     */
    protected void writeMessage(RenderResponse portletResponse, String message)
        throws IOException {
        // The writer belongs to the render response, so this is used only while rendering, as in
        // doHelp.
        PrintWriter writer = portletResponse.getWriter();
        writer.println(message);
    }

    /**
     * Return if the portlet's model needs the configure data to run properly.
     * @param portletRequest
     * @return true if the portlet requires configuring and has not already been configured. 
     */
    private boolean portletNeedsConfigure(PortletRequest portletRequest, String modelName) {
    	// True only when the init parameter requiresConfigure is exactly true and the preference
    	// isPortletConfigured is not exactly true; setPortletConfigured writes that preference
    	// after a configure Update.
    	PortletPreferences portletPreferences = portletRequest.getPreferences();
        String requiresConfigure = getPortletConfig().getInitParameter("requiresConfigure");
        boolean needsConfigure = "true".equals(requiresConfigure);
		if (needsConfigure) {
       		String isConfigured = portletPreferences.getValue("isPortletConfigured", null);
			if ("true".equals(isConfigured)) {
				needsConfigure = false;
			}
		}
		return needsConfigure;
	}

    /**
     * Fires an event on the model in silent rendering mode.
     * @param webAppRequestRunner
     * @param portletRequest
     * @param portletResponse
     * @param target
     * @param eventName
     * @param args - args to pass when firing the event
     * @return Object - the result of the event
     * @throws PortletException - wraps any exception thrown while firing the event
     */
    protected Object fireEvent(WebAppRequestRunner webAppRequestRunner, PortletRequest portletRequest, 
    		PortletResponse portletResponse, Object target, String eventName, Object[] args) 
    throws PortletException {
    	
        // Silent mode is set here and not reset, so callers that render afterwards depend on
        // doDispatch setting normal; any exception from setup or from the event becomes a
        // PortletException.
        portletRequest.setAttribute("valvatia.webapp.engine.WebAppAccessImpl.RENDERING_MODE_KEY", "silent");
        Object result = null;
        try {
        	setRequestAttributes(portletRequest, portletResponse);	
            result = webAppRunner.doFireEvent(webAppRequestRunner, target, eventName, args);
        } catch (Exception ex) {
        	throw new PortletException(ex);
        }
        return result;
    }
    
	/**
	 * When generation fails with a WrappedException that carries a GenContainer, the WebApp is
	 * taken from that container; otherwise the result is null and the exception is not rethrown.
	 * Other exceptions propagate.
	 */
	public WebApp getWebApp(String modelName, String explicitProfile) {
		WebApp webApp = null;
		try {
		  webApp = WebAppUtils.getWebApp(modelName, explicitProfile);
		} catch (WrappedException ex) {
			GenContainer genContainer = (GenContainer)
									ex.getProperty("valvatia.GenContainer");
			if (genContainer != null) {
				webApp = WebAppUtils.getWebAppFromGenContainer(genContainer);
			}
		}
		return webApp;
	}
    
    /**
     * Returns null when the model has no instance in the session; nothing is generated here.
     */
    public WebApp getWebApp(PortletRequest portletRequest) throws IOException {
		WebApp webApp = null;
		String modelName = getPortletModelName(portletRequest);
	    WebAppInstanceData webAppInstanceData =
	            (WebAppInstanceData) portletRequest.getPortletSession().getAttribute
	                (StringUtil.strcat("valvatia.webApp.Instance.",
	                		                  modelName));
	    if (webAppInstanceData != null) {
	    	webApp = webAppInstanceData.getWebApp();
	    }
		return webApp;
	}

	/**
	 * Uses the instance's WebApp when present and otherwise a WebApp obtained without a profile;
	 * the PortletInfo is the value of its _gen_portlet_info variable, or null.
	 */
	public PortletInfo getPortletInfo(PortletRequest portletRequest, String modelName) {
		PortletInfo portletInfo = null;
		WebApp webApp = null;
	    WebAppInstanceData webAppInstanceData =
	            (WebAppInstanceData) portletRequest.getPortletSession().getAttribute
	                (StringUtil.strcat("valvatia.webApp.Instance.",
	                		                  modelName));
	    if (webAppInstanceData != null) {
	    	webApp = webAppInstanceData.getWebApp();
	    }
	    if (webApp == null) {
	    	webApp = getWebApp(modelName, null);
	    }
	    if (webApp != null) {
	    	Variable variable = webApp.getVariable("_gen_portlet_info");
	    	if (variable != null) {
	    		portletInfo = (PortletInfo) variable.getValue();
	    	}
	    }
		return portletInfo;
	}
	
	/*
	 * Removes the edit/configure model data from the session when back in view mode.
	 */
	private void cleanupEditModeSessionData(PortletRequest portletRequest) {
    	// Runs only when a customizer model is recorded, so plain VIEW renders leave the session
    	// untouched.
    	String editPageModel = (String) portletRequest.getPortletSession().
    		getAttribute("valvatia.edit.config.model.name");
    	if (editPageModel != null && editPageModel.length() > 0) {
    		portletRequest.getPortletSession().removeAttribute("valvatia.edit.config.model.name");
    		portletRequest.getPortletSession()
    			.removeAttribute(StringUtil.strcat("valvatia.webApp.Instance.", editPageModel));
    		portletRequest.getPortletSession().removeAttribute(CURRENT_EDIT_MODE);
    		portletRequest.removeAttribute("valvatia.webapp.engine.WebAppAccessImpl.OUTER_MODEL_KEY");
    	}
	}

	/**
	 * An Update post counts as a customizer post while the session still names a customizer model,
	 * that is, after a customizer render and before the next VIEW render clears it.
	 */
	private boolean fromEditMode(PortletRequest portletRequest) {
        String actionName = portletRequest.getParameter("bf_action");
        if ("Update".equals(actionName)) {
        	String editPageModel = (String) portletRequest.getPortletSession().
        		getAttribute("valvatia.edit.config.model.name");
        	if (editPageModel != null && editPageModel.length() > 0) {
        		return true;
        	}
        }
        return false;
	}
	
	/**
	 * Synchronizes on the session object while the list is checked, created and extended, so
	 * concurrent renders sharing that object do not create two lists or add the same instance
	 * twice.
	 */
	private void addPortletToSession(RenderRequest portletRequest,
			String modelName) {
        PortletSession session = portletRequest.getPortletSession();
        
        /*
         * Keep the list of model instances active in this portal session,
         * which is made visible to the web app.
         */ 
        synchronized (session) {
	    	List models = (List) session.getAttribute("valvatia.portlet.instance.list",
	    			PortletSession.APPLICATION_SCOPE);
	    	if (models == null) {
	    		models = new ArrayList();
	    		session.setAttribute("valvatia.portlet.instance.list", models, 
	    				PortletSession.APPLICATION_SCOPE);
	    	}
	    	WebAppInstanceData webAppInstanceData = 
	    		(WebAppInstanceData) session.getAttribute(
						StringUtil.strcat
						("valvatia.webApp.Instance.",
		                		                  modelName));
	    	if (webAppInstanceData != null && ! models.contains(webAppInstanceData)) {
	    		models.add(webAppInstanceData); 
	            // The listener wraps the instance just added and replaces any listener stored
	            // earlier under this key.
	            session.setAttribute(WEF_PORTLET_TRACKINSTANCEDATA, new WebAppInstanceBindingListener(webAppInstanceData));
	    	}
        }
	}
	
	/**
	 * Looks the service home up through JNDI and calls its getPortletService method by reflection
	 * with the service class; any failure, including a missing JNDI name or class, leaves
	 * pbService null.
	 */
	private void setPropertyBrokerService() {
        try
        {
            // Retrieve the Property Broker service through JNDI
            Context ctx = new InitialContext();
            // WebSphere portal lookup pattern
            Object serviceHome = ctx.lookup("portletservice/com.ibm.portal.propertybroker.service.PropertyBrokerService"); //$NON-NLS-1$
            if (serviceHome != null) {
                Class propertyBrokerServiceClass = Class
                        .forName("com.ibm.portal.propertybroker.service.PropertyBrokerService"); //$NON-NLS-1$
                if (propertyBrokerServiceClass != null) {
                	pbService = MethodUtils.invokeMethod(serviceHome,
                            "getPortletService", propertyBrokerServiceClass //$NON-NLS-1$
                            );
                }
            }
        } catch (Throwable t)
        {
            // ignore - the portal does not support the service
        }
	}
	
	/**
	 * Create an instance of the PortalURLMapper. Subclasses can override 
	 * to create subclass objects.  
	 */
	protected PortalURLMapper createPortalURLMapper() {
		return new PortalURLMapper();
	}
	
	protected void setAjaxURLMappers(PortletRequest portletRequest,
			PortletResponse portletResponse) {
		// Both attributes are set only when single portlet refresh was accepted for the portal
		// version, or forced by configuration.
		if (supportsSinglePortletRefresh) {
			SinglePortletRefreshURLMapper partialPageMapper = new SinglePortletRefreshURLMapper(portletRequest, 
					portletResponse, getPortletConfig());
			portletRequest.setAttribute("valvatia.PartialPageRefreshURLMapper", 
					partialPageMapper);
			portletRequest.setAttribute("valvatia.PPRMapperDoesRefresh",
					Boolean.TRUE);
		}
	}
	
	protected HttpServletRequestWrapper wrapRequest(PortletRequest preq) {
		return new HttpServletRequestWrapper(preq, getPortletContext());
	}
	
	protected HttpServletResponseWrapper wrapResponse(PortletResponse presp) {
		return new HttpServletResponseWrapper(presp);
	}
	
	/**
	 * Only a render response has a namespace; for action responses null is returned.
	 */
	protected String getNamespace(PortletResponse portletResponse) {
		if (portletResponse instanceof RenderResponse) {
			return ((RenderResponse) portletResponse).getNamespace();
		} else {
			return null;
		}
	}
}
