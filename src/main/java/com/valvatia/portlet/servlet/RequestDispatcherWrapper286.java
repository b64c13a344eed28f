/*
 * Adapts a portlet request dispatcher so servlet-style include calls can reach it. include unwraps
 * the servlet request and response back to the portlet objects they carry and dispatches those
 * through the inherited prd. Both arguments must be the package's HTTP wrapper types; anything
 * else raises a ServletException naming the class that was passed.
 */
package com.valvatia.portlet.servlet;

import java.io.IOException;
import java.text.MessageFormat;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletResponse;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class RequestDispatcherWrapper286 extends RequestDispatcherWrapper {
	
	public RequestDispatcherWrapper286( PortletRequestDispatcher prd ) {
		super( prd );
	}


	/**
	 * @see javax.servlet.RequestDispatcher#include(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
	 */
	public void include( ServletRequest request, ServletResponse response ) throws ServletException, IOException {
		// The request is checked before the response, so when both are plain servlet objects the
		// error names the request class.
		if ( request instanceof HttpServletRequestWrapper ) {
			PortletRequest preq = ((HttpServletRequestWrapper) request).getPortletRequest();
			if (response instanceof HttpServletResponseWrapper ) {
				PortletResponse pres = ((HttpServletResponseWrapper) response).getPortletResponse();

				try{
					prd.include( preq, pres );
				} catch ( PortletException pe ) {
					// PortletException is wrapped so callers see only the exception types that
					// include declares.
					throw new ServletException( pe );
				}
			} else {
				String message = MessageFormat.format( Messages168.getString("RequestDispatcherWrapper.ERROR_response_does_not_refer_to_a_Portlet_RenderResponse_attempting_to_dispatch_via_include_in_RequestDispatcherWrapper"), new Object[] { response.getClass().getName() } );
				throw new ServletException( message );
			}
		} else {
			String message = MessageFormat.format( Messages168.getString("RequestDispatcherWrapper.ERROR_request_does_not_refer_to_a_Portlet_RenderRequest_attempting_to_dispatch_via_include_in_RequestDispatcherWrapper"), new Object[] { request.getClass().getName() } );
			throw new ServletException( message );
		}

	}




}
