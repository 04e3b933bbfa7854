package com.zenrelor.agent;

/**
 * Constants are listed in the order the launcher moves through them.
 */
enum LauncherState {
    INITIAL,        // Initial state
    STARTING,       // Application is initializing
    RUNNING,        // Running server and clients
    STOPPING,       // Application is shutting down
    STOPPED         // Application has stopped
}
