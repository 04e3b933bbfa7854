/*
 * Concrete cloud log appender: it converts logback events into protobuf LoggingEvent messages,
 * packs them into batches below a byte limit and POSTs each batch to /v2/logs. Mapping copies
 * level, logger, thread, message, MDC entries not listed under diagnostic_keys, the exception
 * cause chain and caller data, with both chain and stack depth capped. Buffering, scheduling and
 * retries come from CircularBufferAppender; this class only supplies the three steps.
 */
package com.zenrelor.agent.telemetry.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.web.client.RestOperations;

public class CloudAppender extends CircularBufferAppender<ILoggingEvent, Protocol.LoggingEvent, Protocol.LoggingEventBatch> {

    private final static Logger LOG = LoggerFactory.getLogger("com.zenrelor.local");

    public final static String NAME = "CLOUD";
    /**
     * Defaults: 65536 buffered records, a flush every 6 s, 3 attempts and a 5000 ms base backoff.
     */
    public final static int DEFAULT_BUFFER_SIZE = 65536;
    public final static int DEFAULT_SEND_INTERVAL = 6;
    public static final int DEFAULT_RETRIES = 3;
    public static final int DEFAULT_RETRY_BACKOFF_MILLIS = 5000;

    /**
     * At most 10 exceptions of a cause chain are kept.
     */
    private final static int EXCEPTION_DEPTH_MAX = 10;
    /**
     * Each stack trace and caller stack keeps at most 30 frames.
     */
    private final static int STACK_DEPTH_MAX = 30;
    private final static int BATCH_SIZE_MAX_BYTES = 256 * 1024;
    /**
     * 262144 × 0.9 rounds to 235930 bytes.
     */
    private static final int BATCH_SIZE_LIMIT_BYTES = Math.round(BATCH_SIZE_MAX_BYTES * 0.9f); // 230kb

    /**
     * Appended as the 31st frame to show that a trace was cut.
     */
    private static final Protocol.LoggingEvent.StackTraceElement OMITTED_FRAME = Protocol.LoggingEvent.StackTraceElement.newBuilder()
            .setClassName("omitted")
            .setMethodName("omitted")
            .setFileName("omitted")
            .setLineNumber(0)
            .build();

    private final RestOperations httpClient;

    public CloudAppender(int bufferSize, int sendInterval, int retries, int retryBackoffMillis, boolean disableFlush, boolean suppressOverflowWarning, RestOperations httpClient) {
        super(bufferSize, sendInterval, retries, retryBackoffMillis, disableFlush, suppressOverflowWarning);
        this.httpClient = Objects.requireNonNull(httpClient);
        // Registers under NAME so logback configuration can refer to this appender.
        setName(NAME);
    }

    public CloudAppender(RestOperations httpClient) {
        this(DEFAULT_BUFFER_SIZE, DEFAULT_SEND_INTERVAL, DEFAULT_RETRIES, DEFAULT_RETRY_BACKOFF_MILLIS, false, false, httpClient);
    }

    @Override
    protected Protocol.LoggingEvent mapEvent(ILoggingEvent eventObject) {

        if (eventObject == null) {
            // Records an error status; the base class skips the null result.
            addError("null event record passed");
            return null;
        }

        var event = Protocol.LoggingEvent.newBuilder().setTimestamp(eventObject.getTimeStamp())
                .setLevel(Protocol.LoggingEvent.Level.valueOf(eventObject.getLevel().levelStr))
                .setLoggerName(eventObject.getLoggerName())
                .setThreadName(eventObject.getThreadName()).setMessage(eventObject.getFormattedMessage());

        // A null MDC means no context is set on the event.
        Map<String, String> mdc = eventObject.getMDCPropertyMap();
        if (mdc != null) {
            Protocol.LoggingEvent.LoggerContext.Builder builder = Protocol.LoggingEvent.LoggerContext.newBuilder();
            Set<String> excludedKeys = new HashSet<>();
            excludedKeys.add("diagnostic_keys");
            String diagnosticKeys = mdc.get("diagnostic_keys");
            if (diagnosticKeys != null) {
                // Keys named in diagnostic_keys are left out: with "a,b" and MDC {a:1, b:2, c:3}
                // only c:3 is sent. Split does not trim, so "a, b" excludes "a" and " b".
                excludedKeys.addAll(Arrays.asList(diagnosticKeys.split(",")));
            }
            mdc.forEach((k, v) -> {
                if (!excludedKeys.contains(k)) {
                    builder.putPropertyMap(k, v);
                }
            });

            event.setContext(builder);
        }

        if (eventObject.getThrowableProxy() != null) {
            var errorData = Protocol.LoggingEvent.ErrorData.newBuilder();
            // Follows getCause only, so suppressed exceptions are not included, and stops after 10
            // entries.
            for (
                    IThrowableProxy throwableProxy = eventObject.getThrowableProxy();
                    throwableProxy != null && errorData.getExceptionsCount() < EXCEPTION_DEPTH_MAX;
                    throwableProxy = throwableProxy.getCause()
            ) {
                var stackTrace = Protocol.LoggingEvent.ExceptionData.newBuilder()
                        .setMessage(Objects.toString(throwableProxy.getMessage()))
                        .setClassName(throwableProxy.getClassName())
                        .setCommonFrames(throwableProxy.getCommonFrames());

                for (StackTraceElementProxy traceElement : throwableProxy.getStackTraceElementProxyArray()) {
                    // At most 30 real frames, then the marker frame and the loop ends.
                    if (stackTrace.getStackTraceCount() >= STACK_DEPTH_MAX) {
                        stackTrace.addStackTrace(OMITTED_FRAME);
                        break;
                    }
                    var stackTraceElement = traceElement.getStackTraceElement();
                    stackTrace.addStackTrace(Protocol.LoggingEvent.StackTraceElement.newBuilder()
                            .setClassName(stackTraceElement.getClassName())
                            .setMethodName(stackTraceElement.getMethodName())
                            .setFileName(Objects.toString(stackTraceElement.getFileName(), ""))
                            .setLineNumber(stackTraceElement.getLineNumber()));
                }
                errorData.addExceptions(stackTrace);
            }
            event.setErrorData(errorData);
        }

        if (eventObject.hasCallerData()) {
            var callerData = Protocol.LoggingEvent.CallerData.newBuilder();
            for (var traceElement : eventObject.getCallerData()) {
                // Same cap as for exception frames.
                if (callerData.getCallStackCount() >= STACK_DEPTH_MAX) {
                    callerData.addCallStack(OMITTED_FRAME);
                    break;
                }
                callerData.addCallStack(Protocol.LoggingEvent.StackTraceElement.newBuilder()
                        .setClassName(traceElement.getClassName())
                        .setMethodName(traceElement.getMethodName())
                        .setFileName(Objects.toString(traceElement.getFileName(), ""))
                        .setLineNumber(traceElement.getLineNumber()));
            }
            event.setCallerData(callerData);
        }

        return event.build();
    }

    @Override
    protected Protocol.LoggingEventBatch generateBatch(Queue<Protocol.LoggingEvent> records) {
        var builder = Protocol.LoggingEventBatch.newBuilder();

        var size = 0;
        while (!records.isEmpty()) {
            var le = records.peek();
            size += le.getSerializedSize();
            if (size < BATCH_SIZE_LIMIT_BYTES) {
                builder.addEvents(records.poll());
            } else {
                // An event that can never fit alone is dropped so it cannot block the queue; the
                // batch returned may then be empty.
                if (le.getSerializedSize() >= BATCH_SIZE_LIMIT_BYTES) {
                    LOG.warn("Found a logging message with the size of {} bytes, which exceeds the cloud appender limit; dropping it from queue", le.getSerializedSize());
                    records.poll();
                }
                break;
            }
        }

        return builder.build();
    }

    @Override
    protected int deliverBatch(Protocol.LoggingEventBatch batch) {

        // POSTs to a relative path on the given client; any exception from exchange reaches the
        // base class and triggers a retry.
        httpClient.exchange(RequestEntity.post("/v2/logs")
                .contentType(MediaType.parseMediaType("application/x-protobuf"))
                .body(new ByteArrayResource(batch.toByteArray())), Void.class);

        return batch.getEventsCount();
    }

}
