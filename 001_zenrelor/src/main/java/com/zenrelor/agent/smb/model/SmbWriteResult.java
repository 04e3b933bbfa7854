/*
 * Outcome of a write: target path, starting offset and bytes written.
 */
package com.zenrelor.agent.smb.model;

public record SmbWriteResult(String path, long offset, long writtenLength) {
}
