/*
 * Extends JavaMelody's MonitoringFilter to reach its private collector and timer through method
 * and var handles, so that registered collectors can write custom JRobin series. init runs the
 * parent's init, reads filterContext and then its collector and timer, and starts every registered
 * collector on that timer; destroy stops them. Until init has stored the collector, getCollector
 * throws JavaMelodyNotReady, which addJRobinValue and deleteObsoleteFiles turn into a false
 * result. JRobins are cached per name, and names whose creation failed are remembered and rejected
 * afterwards.
 */
package com.zenrelor.agent.jmelody;

import com.zenrelor.agent.utils.VarHandleUtils;

import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import net.bull.javamelody.MonitoringFilter;
import net.bull.javamelody.internal.common.Parameters;
import net.bull.javamelody.internal.model.Collector;
import net.bull.javamelody.internal.model.JRobin;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A monitoring filter that gives access to the parent collector and starts the registered data collectors.
 */
public class AdvancedMonitoringFilter extends MonitoringFilter {

    public static final String ON_PREM_GROUPS_ID_AGENTS_ID = "https://console.example/on_prem_groups/<groupId>/agents/<agentId>";
    public static final String FILTER_CONTEXT_PROPERTY = "filterContext";
    public static final String COLLECTOR_PROPERTY = "collector";
    public static final String TIMER_PROPERTY = "timer";

    private static final Logger LOG = LoggerFactory.getLogger(AdvancedMonitoringFilter.class);

    /**
     * Handles to Collector's private methods. Each invoke passes the collector as the first
     * argument, followed by the method's own parameters. They are resolved once, when the class
     * loads.
     */
    private static final MethodHandle ADD_JROBIN_VALUE_METHOD = VarHandleUtils.createPrivateMethodHandler(Collector.class,
            "addJRobinValue",
            JRobin.class, double.class);
    private static final MethodHandle DEL_ABSOLETE_FILES_METHOD = VarHandleUtils.createPrivateMethodHandler(Collector.class,
            "deleteObsoleteFiles");
    private static final MethodHandle GET_OTHER_JROBIN_METHOD = VarHandleUtils.createPrivateMethodHandler(Collector.class,
            "getOtherJRobin",
            String.class);

    /**
     * FilterContext is loaded by name and serves as the owner type for the collector and timer
     * field handles below.
     */
    private static final Class<?> FILTER_CONTEXT_CLASS = VarHandleUtils.loadClass(
        "net.bull.javamelody.FilterContext");

    private static final VarHandle FILTER_CONTEXT_FIELD = VarHandleUtils.createPrivateVarHandler(
        MonitoringFilter.class,
        FILTER_CONTEXT_PROPERTY,
        FILTER_CONTEXT_CLASS);

    private static final VarHandle COLLECTOR_FIELD = VarHandleUtils.createPrivateVarHandler(
        FILTER_CONTEXT_CLASS,
        COLLECTOR_PROPERTY,
        Collector.class);

    private static final VarHandle TIMER_FIELD = VarHandleUtils.createPrivateVarHandler(
        FILTER_CONTEXT_CLASS,
        TIMER_PROPERTY,
        Timer.class);

    private final List<JMDataCollector> collectors;
    /**
     * Cache of JRobin series by name; a name enters the map only when creation returned a JRobin.
     */
    private final Map<String, JRobin> jRobins = new ConcurrentHashMap<>();
    /**
     * Names whose creation threw; addJRobinValue rejects them at once instead of retrying.
     */
    private final Set<String> wrongJRobins = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because init writes these fields while timer threads and servlet requests read
     * them.
     */
    private volatile Collector parentCollector;
    private volatile Timer contextTimer;

    public AdvancedMonitoringFilter(List<JMDataCollector> collectors) {
        this.collectors = collectors;
    }

    /**
     * Deletes obsolete files of the collector.
     * Returns false if JavaMelody is not ready yet.
     */
    public boolean deleteObsoleteFiles() {
        try {
            DEL_ABSOLETE_FILES_METHOD.invoke(getCollector());
            return true;
        } catch (Throwable ex) {
            // Only JavaMelodyNotReady means not yet; any other failure from the handle is wrapped
            // and rethrown.
            if (!(ex instanceof JavaMelodyNotReady)) {
                throw new VarHandleUtils.ReflectionException("Can't delete obsolete files", ex);
            }
        }
        return false;
    }

    /**
     * Adds a new value to the named JRobin.
     * Returns false if JavaMelody is not ready yet.
     */
    public boolean addJRobinValue(String name, double value) {
        if (wrongJRobins.contains(name)) {
            throw new VarHandleUtils.ReflectionException("Can't create JRobin(" + name + ")");
        }
        // A null JRobin means the collector was not ready, so the value is dropped and false is
        // returned.
        JRobin jRobin = getJRobin(name);
        if (jRobin == null) {
            return false;
        }
        try {
            ADD_JROBIN_VALUE_METHOD.invoke(getCollector(), jRobin, value);
            return true;
        } catch (JavaMelodyNotReady nr) {
            return false;
        } catch (Throwable t) {
            LOG.error("Can't add JRobin {} value {}", name, value, t);
            throw new VarHandleUtils.ReflectionException("Can't add value " + value + " to JRobin(" + name + ")", t);
        }
    }

    public JRobin getJRobin(String name) {
        // computeIfAbsent stores nothing when the function returns null or throws. A not-ready
        // result is therefore retried on the next call, while a real failure is recorded in
        // wrongJRobins.
        return jRobins.computeIfAbsent(name, (key) -> {
            try {
                return (JRobin) GET_OTHER_JROBIN_METHOD.invoke(getCollector(), key);
            } catch (JavaMelodyNotReady nr) {
                return null;
            } catch (Throwable t) {
                LOG.error("Can't create JRobin {}", name, t);
                wrongJRobins.add(name);
                throw new VarHandleUtils.ReflectionException("Can't create JRobin(" + name + ")", t);
            }
        });
    }

    @Override
    public void init(final FilterConfig config) throws ServletException {
        try {
            // Writes false into MonitoringFilter's private instanceCreated field before the
            // parent's init runs; if that field can't be set, startup stops with an
            // IllegalAccessError.
            FieldUtils.getField(MonitoringFilter.class, "instanceCreated", true).set(this, false);
        } catch (Exception ex) {
            throw new IllegalAccessError("Can't re-initialize MonitoringFilter.instanceCreated");
        }
        super.init(config);
        String currentApplication = Parameters.getCurrentApplication();
        LOG.info(
                "\n\n"
                + "JavaMelody is activated for application {},\n"
                + "all data is stored in {}.\n"
                + "In the Zenrelor UI you can use the next endpoints manually:\n"
                + "    * {}/melody_pdf\n"
                + "    * {}/melody_data .\n"
                + "To get access to the JavaMelody UI directly apply --mgmt-listen=127.0.0.1:8080\n\n",
                currentApplication,
                Parameters.getStorageDirectory(currentApplication),
                ON_PREM_GROUPS_ID_AGENTS_ID,
                ON_PREM_GROUPS_ID_AGENTS_ID);
        // property tracks which field is being read, so the error names it. A null at any step
        // makes requireNonNull throw, which lands in the same catch.
        String property = FILTER_CONTEXT_PROPERTY;
        try {
            Object parentFilterContext = FILTER_CONTEXT_FIELD.get(this);
            Objects.requireNonNull(parentFilterContext);
            property = COLLECTOR_PROPERTY;
            parentCollector = (Collector) COLLECTOR_FIELD.get(parentFilterContext);
            Objects.requireNonNull(parentCollector);
            property = TIMER_PROPERTY;
            contextTimer = (Timer) TIMER_FIELD.get(parentFilterContext);
            Objects.requireNonNull(contextTimer);
        } catch (Exception ex) {
            throw new IllegalAccessError("Can't get access to the " + " " + property + " due to " + ex.getMessage());
        }
        // Collectors start only after the collector and timer are known to be non-null, so their
        // immediate first run can already write values.
        collectors.forEach(c -> c.start(contextTimer));
    }

    @Override
    public void destroy() {
        // Cancels each collector's timer task; parentCollector stays set, so getCollector keeps
        // returning it afterwards.
        collectors.forEach(JMDataCollector::stop);
    }

    /**
     * Throws JavaMelodyNotReady until init has stored the parent's collector.
     */
    public Collector getCollector() throws JavaMelodyNotReady {
        if (parentCollector == null) {
            throw new JavaMelodyNotReady();
        }
        return parentCollector;
    }

    public static class JavaMelodyNotReady extends Exception {
    }

}
