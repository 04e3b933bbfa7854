/*
 * Creates a fresh SMB client per request, connects to the host and port, and authenticates,
 * returning a unit that owns the client and session. If connecting or authenticating fails, the
 * new client is closed before the error propagates.
 */
package com.zenrelor.agent.smb;

import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.session.Session;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

final class SmbShareProvider implements Supplier<SmbShareUnit> {

	public static final int DEFAULT_PORT = 445;

	/**
	 * Shared by all providers: data encryption is on, the operation timeout is 15 seconds, and the
	 * socket timeout is 10 seconds.
	 */
	private static final SmbConfig DEFAULT_CONFIG = SmbConfig.builder()
			.withEncryptData(true)
			.withTimeout(15L, TimeUnit.SECONDS)
			.withSoTimeout(10L, TimeUnit.SECONDS).build();

	private final AuthenticationContext authContext;

	private final String host;
	private final int port;

	private final SmbConfig config;
	private final String shareName;

	SmbShareProvider(String host, int port, String shareName, AuthenticationContext authContext) {
		this(host, port, shareName, authContext, DEFAULT_CONFIG);
	}

	private SmbShareProvider(String host, int port, String shareName, AuthenticationContext authContext, SmbConfig config) {
		this.host = host;
		this.port = port;
		this.shareName = shareName;
		this.authContext = authContext;
		this.config = config;
	}


	@Override
	public SmbShareUnit get() {
		// A new client each time means no connection is shared between calls, and the unit
		// returned owns it.
		final SMBClient client = new SMBClient(config);
		try {
			final Session session = client.connect(host, port).authenticate(authContext);
			return new SmbShareUnit(client, session, shareName);
		} catch (IOException e) {
			client.close();
			throw new SMBRuntimeException("SMB client failed to connect to '%s:%s'".formatted(host, port), e);
		} catch (RuntimeException e) {
			client.close();
			throw e;
		}
	}

}
