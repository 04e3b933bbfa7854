/*
 * Serves JavaMelody's report page after an HttpAuth check. A report parameter that names one of
 * the custom labels instead redirects to the data archive or heap dump endpoint. All other
 * requests go to a MonitoringController built over the filter's collector, and before JavaMelody
 * is ready the response only says so.
 */
package com.zenrelor.agent.jmelody;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import net.bull.javamelody.internal.model.Collector;
import net.bull.javamelody.internal.web.HttpAuth;
import net.bull.javamelody.internal.web.MonitoringController;

import org.apache.commons.lang3.StringUtils;

public class AdvancedReportServlet extends HttpServlet {

    public static final long serialVersionUID = 1L;

    public static final String JM_DATA_SERVLET_PATH = "/melody_data";
    public static final String JM_HEAP_SERVLET_PATH = "/heap_dump";

    /**
     * Keys are the labels that arrive as the report parameter, and values are the redirect
     * targets; Map.of yields an immutable map.
     */
    public static final Map<String, String> CUSTOM_REPORTS = Map.of(
            "Download archive of data", JM_DATA_SERVLET_PATH,
            "Download Heap Dump", JM_HEAP_SERVLET_PATH
    );

    private transient HttpAuth httpAuth;

    /** {@inheritDoc} */
    @Override
    public void init(final ServletConfig config) {
        httpAuth = new HttpAuth();
    }

    /** {@inheritDoc} */
    @Override
    protected void doGet(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse) throws ServletException, IOException {
        // When access is refused, nothing more is written here.
        if (!httpAuth.isAllowed(httpRequest, httpResponse)) {
            return;
        }
        String reportName = httpRequest.getParameter("report");
        // isEmpty covers both a missing parameter (null) and an empty value, so neither reaches
        // the map lookup.
        if (!StringUtils.isEmpty(reportName) && CUSTOM_REPORTS.containsKey(reportName)) {
            httpResponse.sendRedirect(CUSTOM_REPORTS.get(reportName));
            return;
        }
        try {
            final Collector collector = JMTools.getMonitoringFilter().getCollector();
            // A new controller is built on each request over the shared collector obtained just
            // above.
            final MonitoringController monitoringController = new MonitoringController(collector, null);
            monitoringController.doActionIfNeededAndReport(httpRequest, httpResponse, httpRequest.getServletContext());
        } catch (AdvancedMonitoringFilter.JavaMelodyNotReady ex) {
            httpResponse.getWriter().println("Not ready yet...");
        }
    }

}
