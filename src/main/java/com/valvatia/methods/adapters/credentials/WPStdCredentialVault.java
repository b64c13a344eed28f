package com.valvatia.methods.adapters.credentials;

import com.valvatia.util.WrappedException;
import com.valvatia.webapp.WebAppAccess;
import com.ibm.portal.ObjectID;
import com.ibm.portal.portlet.service.PortletServiceHome;
import com.ibm.portal.portlet.service.credentialvault.CredentialSlotConfig;
import com.ibm.portal.portlet.service.credentialvault.CredentialVaultService;
import com.ibm.portal.portlet.service.credentialvault.credentials.UserPasswordPassiveCredential;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.portlet.PortletRequest;

/*
 * Credential vault implementation using the WebSphere Portal credential vault
 * portlet service. It will only work with WebSphere Portal deployments.
 */

public class WPStdCredentialVault extends CredentialVaultBase implements Serializable{

    // active state given to newly created credential slots.
    private Boolean active = new Boolean(false);

    // the credential vault portlet service, looked up on first use
    private transient CredentialVaultService vaultService=null;
	/**
	 * Slots are matched first by the prefix "resourceName|". If none match, they are matched by
	 * the bare resourceName.
	 */
	private static final String RESOURCE_ID_SEPARATOR = "|";

    // This is the credential type used by WP.
    private String CREDENTIAL_TYPE = "UserPasswordPassive";
  
	/**
	 * Add the userID and Password to the credential vault.
	 * @param webAppAccess the current web app access
	 * @param userID
	 * @param password
	 */
    public void setUserPasswordCredential(WebAppAccess webAppAccess,
                                          String userID,
                                          String password)
    {
		// get the portlet request from the http request.  this is needed for Portal API.
        PortletRequest portletRequest = (PortletRequest) webAppAccess.getHttpServletRequest().
                                    getAttribute("valvatia.portlet.portletRequest");

        // Blank or null values are ignored without error, and the stored credential is left
        // unchanged.
        setCredential(portletRequest, resourceName, userID, password);
    }
	
	/**
	 * Get the userID from the credential vault.
	 * @param webAppAccess the current web app access
	 * @return the user ID for accessing the remote source
	 */
    public String getUserID(WebAppAccess webAppAccess)
    {
        String userId = null;

		// get the portlet request from the http request.  this is needed for Portal API.
        PortletRequest portletRequest = (PortletRequest) webAppAccess.getHttpServletRequest().
                                    getAttribute("valvatia.portlet.portletRequest");
       
		// retrieve the user id from credential vault.
        UserPasswordPassiveCredential userPasswordCredential  = getCredential(portletRequest, resourceName);
        // Null when no slot exists for resourceName or the slot has no secret set.
        if(userPasswordCredential != null)
            userId = String.valueOf(userPasswordCredential.getUserId());

        return userId;
    }
	
	/**
	 * Get the password from the credential vault.
	 * @param webAppAccess the current web app access
	 * @return the password for accessing the remote source
	 */
    public String getPassword(WebAppAccess webAppAccess)
    {
        String password = null;

		// get the portlet request from the http request.  this is needed for Portal API.
        PortletRequest portletRequest = (PortletRequest) webAppAccess.getHttpServletRequest().getAttribute("valvatia.portlet.portletRequest");
       
		// retrieve the password from credential vault.
        UserPasswordPassiveCredential credential  = getCredential(portletRequest, resourceName);
        // Null when no slot exists for resourceName or the slot has no secret set.
        if(credential != null)
            password = String.valueOf(credential.getPassword());

        return password;
    }
	
	/**
	 * Remove the User information from the credential vault.
	 * @param webAppAccess the current web app access
	 */
    public void removeCredential(WebAppAccess webAppAccess)
    {
        // For any other slot type this method does nothing.
        if( (slotType == 2) || (slotType == 1)) // only these slot types can be removed by the user
        {
			// get the portlet request from the http request.  this is needed for Portal API.
            PortletRequest portletRequest = (PortletRequest) webAppAccess.getHttpServletRequest().
                                    getAttribute("valvatia.portlet.portletRequest");
        
			// remove the credential from credential vault.
            CredentialSlotConfig config = getCredentialSlotConfig(portletRequest, resourceName, RESOURCE_ID_SEPARATOR);
            if(config == null) // there is no slot for this resource name
                return;
            try{
                // Deletes the whole slot, not just its secret. A later setUserPasswordCredential
                // creates a new slot.
                getCredentialVaultService().deleteCredentialSlot(config.getSlotId());
            }catch(Exception e){
                throw new WrappedException(e);
            }
        }
    }

	/**
	 * Retrieve the credential information from the credential vault.
	 * @param resourceName the name assigned to the credential vault
	 * @return the credential object for accessing the remote source
	 */
    private UserPasswordPassiveCredential getCredential(PortletRequest portletRequest, String resourceName)
    {
	    // get the slot from the resource name.
        CredentialSlotConfig config = getCredentialSlotConfig(portletRequest, resourceName, RESOURCE_ID_SEPARATOR);
        if(config == null) // there is no config for this resource name
                return null;
        // The first matching slot is used.
        return getCredentialBySlotID(portletRequest, config.getSlotId());
    }

	/**
	 * Retrieve the credential information from the credential vault.
	 * @param slotID the id of the credential slot
	 * @return the credential object, or null if no secret is set
	 */
	 private UserPasswordPassiveCredential getCredentialBySlotID(PortletRequest portletRequest, String slotID)
    {
        UserPasswordPassiveCredential credential = null;
        try{
        
            // Reads the credential in this request's context, with no extra configuration.
            credential = (UserPasswordPassiveCredential)getCredentialVaultService().getCredential(slotID, CREDENTIAL_TYPE, Collections.EMPTY_MAP, portletRequest);

        }catch(Exception ex){
            // An exception whose class name contains "SecretNotSet" means the slot exists without
            // a secret, so null is returned. Every other exception is rethrown wrapped.
            if(ex.getClass().getName().indexOf("SecretNotSet") == -1)
                throw new WrappedException(ex);
        }
        return credential;
    }

	/**
	 * Retrieve the slot config of the accessible slots whose resource name starts with the given name and separator,
	 * or, without a separator, is the given name.
	 * @param resourceName the name assigned to the credential vault
	 * @return the slot config, or null if none is found
	 */
    private CredentialSlotConfig getCredentialSlotConfig(PortletRequest portletRequest, String resourceName, String resourceIdSeparator)
    {
        CredentialSlotConfig slotConfig = null;
        String curResName = null;
        Iterator it = null;
        // For example "orders" searches "orders|". That matches "orders|42" but not "orders2".
        String resourceSearchName = resourceName + resourceIdSeparator;
        CredentialSlotConfig config = null;
        try{
        
           it = getCredentialVaultService().getAccessibleSlots(portletRequest);
           
       }catch (Exception ex)
       {
           throw new WrappedException(ex);  
       }
       
        // The first slot matching in the service's iteration order wins.
        while(it.hasNext()) {
			config = (CredentialSlotConfig)it.next();
			curResName = config.getResourceName();
			// With an empty separator only an exact name matches.
			if(resourceIdSeparator.length() > 0 ? curResName.startsWith(resourceSearchName) : curResName.equals(resourceName)) {
				slotConfig = config;
				break;
			}
		}
        // fall back to resource names stored without the '|' separator.
        if(slotConfig == null && RESOURCE_ID_SEPARATOR.equals(resourceIdSeparator)) {
            // The recursive call passes "", which fails the condition above, so it recurses at
            // most once.
            slotConfig = getCredentialSlotConfig(portletRequest, resourceName, "");
        }

        return slotConfig;
                         
    }

	/**
	 * Add/set the userID and password in the credential vault. If a 
	 * credential had already been stored for this resource, this method will replace it.
	 * @param resourceName the name assigned to the credential vault
	 * @param userID
	 * @param password
	 */
    private void setCredential(PortletRequest portletRequest,
                               String resourceName,
                               String userID,
                               String password)
    {
        String slotId = null;
        
        // Whitespace-only values count as blank.
        if (userID == null || password == null || userID.trim().equals("") || password.trim().equals(""))
        {
            // this is not an exception case.. there is nothing to set in the credential vault
            return;
        }
        
        try {
            // check if the slot config exists; config is null if none exists.
            CredentialSlotConfig config = getCredentialSlotConfig(portletRequest, resourceName, RESOURCE_ID_SEPARATOR);
            
            if(config == null){

                // this credential doesn't exist so add one
                if ((slotType == 4) || (slotType == 3))
                {
                    // these options don't allow end user definition of credentials. throw exception
                    // this is a user configuration error.
                    String message = MessageFormat.format(JSR168Messages.getString("WPSCredentialVault.0"), new Object[] {resourceName});
                    throw new WrappedException(message);
                }
            
    		    // now create a credential slot.
                    CredentialVaultService credentialVaultService = getCredentialVaultService(); 
	    	        ObjectID segmentID = credentialVaultService.getDefaultUserCredentialSegmentId(); 
					Integer secretType = new Integer( 1 ); // username/password type
	                   
					// The slot is created under the bare resourceName with no separator, so later
					// lookups find it through the exact-name fallback pass.
					CredentialSlotConfig slot = credentialVaultService.createCredentialSlot(
					        resourceName,                               //The resource (application) name for which the credential will be stored
					        segmentID,                                  //The segment ID into which the credential will be stored
					        Collections.EMPTY_MAP,        //The set of attribute IDs and value IDs which define the credential slot
					        Collections.EMPTY_MAP,        //The set of attribute IDs and value IDs which define the credential secret/values
					        secretType,                                 //The type of secret credential being defined
					        active,                                     //The active state of the credential slot: true-enabled or false-disabled
					        new Boolean( portletPrivate ),              //Private Indicator: if true, indicates that this credential slot is private to the creator.
					        portletRequest);
	                
					// The secret is set below, after the slot exists.
					slotId = slot.getSlotId();
            }else{
                slotId = config.getSlotId();
            }

            // now save the credential
            getCredentialVaultService().setCredentialSecretUserPassword(slotId,userID,password.toCharArray(),portletRequest);
		    
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }
    
	// initialize a credential vault instance if it hasn't been initialized
    private CredentialVaultService getCredentialVaultService(){
        // The service is looked up lazily. Being transient, it is looked up again after
        // deserialization.
        if (vaultService == null){
            try {
                 Context ctx = new InitialContext();
        
                 PortletServiceHome cvsHome = (PortletServiceHome)ctx.lookup("portletservice/com.ibm.portal.portlet.service.credentialvault.CredentialVaultService");
             
                 // If the home is not bound, vaultService stays null, and the next call tries the
                 // lookup again.
                 if (cvsHome != null)
                 vaultService = (CredentialVaultService)cvsHome.getPortletService(CredentialVaultService.class);
        
                } catch (Exception ex) {
                    throw new WrappedException(ex);
                }
        }
        return vaultService;
    }
        
    public Object newInstance(){
        // Built by the no-argument constructor. This instance's state is not passed on.
        return new WPStdCredentialVault();
    }
    
}
