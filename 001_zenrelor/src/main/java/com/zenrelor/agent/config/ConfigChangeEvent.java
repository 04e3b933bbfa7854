/*
 * Event type with no fields or methods of its own.
 */
package com.zenrelor.agent.config;

public class ConfigChangeEvent {
}
