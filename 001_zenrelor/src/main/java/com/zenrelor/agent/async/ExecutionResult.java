/*
 * Snapshot of an async task's state and value, serialized with snake_case JSON names.
 * AsyncExecutor and AsyncTask set result only when the state is COMPLETE.
 */
package com.zenrelor.agent.async;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ExecutionResult<T> {
    private State state;
    private T result;

    public enum State { RUNNING, COMPLETE, NOT_FOUND }

    /**
     * The no-argument constructor and setters let Jackson deserialize the object.
     */
    public ExecutionResult() {
    }

    public ExecutionResult(State state, T result) {
        this.state = state;
        this.result = result;
    }

    public boolean isComplete() {
        return state == State.COMPLETE;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
