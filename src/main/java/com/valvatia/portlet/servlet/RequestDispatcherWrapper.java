/*
 * Adapts a PortletRequestDispatcher to the servlet RequestDispatcher interface. forward always
 * throws a ServletException. include unwraps the servlet request and response back to portlet
 * objects and calls the portlet include only when both are this package's wrappers around
 * render-phase objects. Any other combination throws a ServletException whose localized message,
 * looked up in Messages168, names the class that failed the check.
 */
package com.valvatia.portlet.servlet;

import java.io.IOException;
import java.text.MessageFormat;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class RequestDispatcherWrapper implements RequestDispatcher {
	PortletRequestDispatcher prd;
	
	public RequestDispatcherWrapper(PortletRequestDispatcher prd) {
		this.prd = prd;
	}
	
	public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// Forward is rejected without touching the dispatcher.
		throw new ServletException(Messages168.getString("RequestDispatcherWrapper.RequestDispatcher_forward_not_supported_in_portlet_mode")); //$NON-NLS-1$
	}

	public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// Checks run in order: request wrapper, RenderRequest, response wrapper, RenderResponse,
		// and the first failure picks the message. The 286 request wrapper also passes here, but
		// resource and action requests fail at the next check.
		if (request instanceof HttpServletRequestWrapper) {
			PortletRequest preq = ((HttpServletRequestWrapper)request).getPortletRequest();
			if (preq instanceof RenderRequest) {
				RenderRequest rreq = (RenderRequest)preq;
				if (response instanceof HttpServletResponseWrapper) {
					PortletResponse pres = ((HttpServletResponseWrapper)response).getPortletResponse();
					if (pres instanceof RenderResponse) {
						RenderResponse rres = (RenderResponse)pres;
						try {
							prd.include(rreq, rres);
							return;
						} catch (PortletException pe) {
							// The PortletException becomes the cause of the ServletException,
							// while an IOException from include propagates unchanged.
							throw new ServletException(pe);
						}
					} else {
						// MessageFormat puts the class name into the message's first argument.
						String message = MessageFormat.format(Messages168.getString("RequestDispatcherWrapper.ERROR_PortletResponse_is_not_a_RenderResponse_while_attempting_to_dispatch_via_include_in_RequestDispatcherWrapper"), new Object[] {pres.getClass().getName()}); //$NON-NLS-1$
						throw new ServletException(message);
								
					}
				} else {
					String message = MessageFormat.format(Messages168.getString("RequestDispatcherWrapper.ERROR_response_does_not_refer_to_a_Portlet_RenderResponse_attempting_to_dispatch_via_include_in_RequestDispatcherWrapper"), new Object[] {response.getClass().getName()}); //$NON-NLS-1$
					throw new ServletException(message);
				}
			} else  {
				String message = MessageFormat.format(Messages168.getString("RequestDispatcherWrapper.ERROR_PortletRequest_is_not_a_RenderRequest_while_attempting_to_dispatch_via_include_in_RequestDispatcherWrapper"), new Object[] {preq.getClass().getName()}); //$NON-NLS-1$
				throw new ServletException(message);
			}
		} else {
			String message = MessageFormat.format(Messages168.getString("RequestDispatcherWrapper.ERROR_request_does_not_refer_to_a_Portlet_RenderRequest_attempting_to_dispatch_via_include_in_RequestDispatcherWrapper"), new Object[] {request.getClass().getName()}); //$NON-NLS-1$
			throw new ServletException(message);
		}
	}

}
