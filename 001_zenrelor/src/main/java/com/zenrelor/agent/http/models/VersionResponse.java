/*
 * Immutable record holding a single version string for the response body.
 */
package com.zenrelor.agent.http.models;

public record VersionResponse(String version) {}
