package com.valvatia.portlet.adapter;

import com.valvatia.adapters.PortletConstants;
import com.valvatia.appserver.logmanager.LogEvent;
import com.valvatia.webapp.engine.WebAppInstanceData;

import java.io.Serializable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * The class is implemented to act as a WebAppInstance collector. We attach one
 * of these to a HttpSession instance. When the HttpSession is shutdown, we get a
 * notification of the unbinding. If the WebAppInstanceData is not null, we can
 * ask to remove the instance from the instances list.
 */
public class WebAppInstanceBindingListener implements
		HttpSessionBindingListener, Serializable, PortletConstants {
	private static final long serialVersionUID = 8111749400977641909L;

	private WebAppInstanceData webAppInstanceData = null;

	private final static String CLASS_NAME = WebAppInstanceBindingListener.class
			.getName();
	private static Logger log = Logger.getLogger(CLASS_NAME);

	public WebAppInstanceBindingListener(WebAppInstanceData webAppInstanceData) {
		this.webAppInstanceData = webAppInstanceData;
	}

	/**
	 * With this constructor the instance stays null, so unbinding does nothing until
	 * setWebAppInstanceData is called.
	 */
	public WebAppInstanceBindingListener() {
	}

	public WebAppInstanceData getWebAppInstanceData() {
		return webAppInstanceData;
	}

	public void setWebAppInstanceData(WebAppInstanceData webAppInstanceData) {
		this.webAppInstanceData = webAppInstanceData;
	}

	/**
	 * Only traces the binding; nothing else is done here.
	 */
	public void valueBound(HttpSessionBindingEvent event) {
		if (log.isLoggable(Level.FINER)) {
			log.entering(CLASS_NAME, "valueBound", new Object[] {
					(webAppInstanceData != null ? webAppInstanceData
							.getInstanceID() : "null"), event.getSession().getId() });
		}

		if (log.isLoggable(Level.FINER)) {
			log.exiting(CLASS_NAME, "valueBound");
		}
	}

	/**
	 * If we have a WebAppInstanceData associated with this instance then we can
	 * try to remove it from the model instance lists.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		// Throwable is caught so that a failure here is only logged and never reaches the
		// container that is unbinding the attribute or ending the session.
		try {
			HttpSession session = event.getSession();
			if (log.isLoggable(Level.FINER)) {
				log
						.entering(CLASS_NAME, "valueUnbound", new Object[] {
								(webAppInstanceData != null ? webAppInstanceData
										.getInstanceID()
										: "null"), session.getId() });
			}

			if (webAppInstanceData != null) {
				removeInstanceFromOuterSessionList(webAppInstanceData, session);

			}
			if (log.isLoggable(Level.FINER)) {
				log.exiting(CLASS_NAME, "valueUnbound");
			}
		} catch (Throwable thr) {
			LogEvent.writeLogEntry(2, 0, thr);
		}
	}

	/**
	 * remove this instance from the list of model instances in the session.
	 * 
	 * @param webAppInstanceData -
	 *            the model instance to remove.
	 * @param session -
	 *            the session instance.
	 */
	private void removeInstanceFromOuterSessionList(
			WebAppInstanceData webAppInstanceData, HttpSession session) {
		if (log.isLoggable(Level.FINER)) {
			log.entering(CLASS_NAME, "removeInstanceFromOuterSessionList",
					new Object[] {
							(webAppInstanceData != null ? webAppInstanceData
									.getInstanceID() : "null"),
							session.getId() });
		}
		if (webAppInstanceData != null) {
			// Locate the list of model instances in the session.
			List<WebAppInstanceData> models = (List<WebAppInstanceData>) session
					.getAttribute("valvatia.portlet.instance.list");

			if (models != null) {
				// The earlier size is kept only for the FINER trace, where an unchanged size shows
				// that nothing was removed.
				int previousSize = models.size();
				models.remove(webAppInstanceData);

				if (log.isLoggable(Level.FINER)) {
					log
							.logp(
									Level.FINER,
									CLASS_NAME,
									"removeInstanceFromOuterSessionList",
									"before.size [{0}] after.size [{1}]",
									new Object[] { previousSize,
											models.size() });
				}
			}
		}

		if (log.isLoggable(Level.FINER)) {
			log.exiting(CLASS_NAME, "removeInstanceFromOuterSessionList");
		}
	}
}
