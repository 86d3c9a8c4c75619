/*
 * Servlet filter that answers every request with HTTP 503 and never passes it down the chain. The
 * error text names the service. The name comes from the optional service.name init parameter, read
 * once in init; without it, the text says "Service".
 */
package com.welridor.smm.kafka.webservice.common;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class UnavailableServiceFilter implements Filter {
    public static final String SERVICE_NAME_CONFIG = "service.name";
    /**
     * Name of the service to be used by {@link UnavailableServiceFilter} in returned error message.
     */
    private String serviceName = "Service";

    @Override
    public void init(FilterConfig filterConfig) {
        // A missing parameter yields null, which leaves the default name in place.
        String service = filterConfig.getInitParameter(SERVICE_NAME_CONFIG);
        if (service != null) {
            serviceName = service;
        }
    }

    /**
     * filterChain is never invoked, so no later filter or servlet sees the request. The cast
     * assumes an HTTP container. With service.name set to Metrics, the message reads "Metrics is
     * either disabled or unavailable."
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException {
        ((HttpServletResponse)servletResponse).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                                                         serviceName + " is either disabled or unavailable.");
    }

    @Override
    public void destroy() {
    }
}
