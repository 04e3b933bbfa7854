// Stand-in for SAP JCo, which no registry serves: the default provider, one session per thread.
package com.sap.conn.jco.ext;

public class DefaultSessionReferenceProvider implements SessionReferenceProvider {

    private final ThreadLocal<JCoSessionReference> perThread = ThreadLocal.withInitial(() -> {
        String id = "thread-" + Thread.currentThread().threadId();
        return new JCoSessionReference() {
            @Override
            public String getID() {
                return id;
            }

            @Override
            public void contextStarted() {
            }

            @Override
            public void contextFinished() {
            }
        };
    });

    @Override
    public JCoSessionReference getCurrentSessionReference(String scopeType) {
        return perThread.get();
    }

    @Override
    public boolean isSessionAlive(String sessionId) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> sessionId.equals("thread-" + t.threadId()));
    }
}
