/*
 * Holds one SMB client, its authenticated session and a share name for the length of a single
 * operation. diskShare connects to the named share and requires it to be a disk share; close
 * releases the client and logs any error instead of throwing it.
 */
package com.zenrelor.agent.smb;

import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.Share;

import java.io.Closeable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmbShareUnit implements Closeable {

	private static final Logger LOG = LoggerFactory.getLogger(SmbShareUnit.class);

	private final SMBClient client;
	private final Session session;
	private final String shareName;

	SmbShareUnit(SMBClient client, Session session, String shareName) {
		this.client = client;
		this.session = session;
		this.shareName = shareName;
	}

	/**
	 * Failures while closing are logged and swallowed, so an error from the operation is not
	 * replaced by a close error.
	 */
	@Override
	public void close() {
		// closing the client also closes its connections and sessions
		try (var smbClient = client) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Disconnecting {}", this);
			}
		} catch (Exception e) {
			LOG.error("Error disconnecting {}", this, e);
		}
	}

	/**
	 * Each call connects to the share anew; any share type other than DiskShare raises
	 * IllegalStateException.
	 */
	public DiskShare diskShare() {
		final Share share = session.connectShare(shareName);
		if (share instanceof DiskShare diskShare) {
			return diskShare;
		}
		throw new IllegalStateException("SMB share name '%s' is not a DiskShare. Unexpected type '%s'. %s"
				.formatted(shareName, share.getClass(), this));
	}


	@Override
	public String toString() {
		return "SmbShareUnit[shareName=%s, client=%s, session=%s]".formatted(shareName, id(client), id(session));
	}

	/**
	 * The identity hash in hex tells units apart in logs without printing the client or session
	 * themselves.
	 */
	private static String id(final Object object) {
		return Integer.toHexString(System.identityHashCode(object));
	}

}
