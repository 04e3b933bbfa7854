/*
 * Exposes one configured SMB share as a service profile whose public methods each run one
 * operation record through SmbShareAccess. The public constructor reads credentials, host, port,
 * share name and domain from the configuration and builds the access object. The package-private
 * constructor accepts a ready access object, so another supplier can be injected. Every call opens
 * and closes its own connection.
 */
package com.zenrelor.agent.smb;

import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.share.DiskShare;
import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.config.ServiceProfile;
import com.zenrelor.agent.smb.model.SmbSharedEntry;
import com.zenrelor.agent.smb.model.SmbSharedEntryMetadata;
import com.zenrelor.agent.smb.model.SmbWriteResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Consumer;

public class SmbProfile extends ServiceProfile {

	private final SmbShareAccess share;

	public SmbProfile(String name, Configuration config) {
		this(name, config, validateAndBuildShare(config));
	}

	SmbProfile(String name, Configuration config, SmbShareAccess shareAccess) {
		super(name, config);
		this.share = shareAccess;
	}

	/**
	 * getStringRequired is used for username, password, host and shareName; port and domain fall
	 * back to 445 and an empty string when absent.
	 */
	private static SmbShareAccess validateAndBuildShare(Configuration config) {
		final String username = config.getStringRequired("username");
		final String password = config.getStringRequired("password");
		final String host = config.getStringRequired("host");
		final int port = config.getIntegerOrDefault("port", SmbShareProvider.DEFAULT_PORT);
		// the sharedFolder name which is actually the folder name ( instead of the absolute folder path )
		final String shareName = config.getStringRequired("shareName");
		// domain could be blank if AuthenticationContext doesn't have domain instance
		final String domain = config.getStringOrDefault("domain", "");
		final AuthenticationContext authContext = new AuthenticationContext(username, password.toCharArray(), domain);
		final var provider = new SmbShareProvider(host, port, shareName, authContext);
		return new SmbShareAccess(provider);
	}

	public Object detail() {
		// Returns the share's information as reported by the library, typed as Object.
		return share.execute(DiskShare::getShareInformation);
	}

	public List<SmbSharedEntry> list(String directoryPath) {
		return share.execute(new OpListDirectory(directoryPath));
	}

	public SmbSharedEntryMetadata createDirectory(String directoryPath) {
		return share.execute(new OpCreateDirectory(directoryPath));
	}

	public SmbSharedEntryMetadata deleteEntry(String path, Boolean recursive) {
		//
		// deleting folder:
		// - if 'recursive' is true then recursively and forcibly (files, subfolders, etc.) be deleted
		// - otherwise, it will be deleted only if empty
		//
		final boolean realRecursive = (recursive == null) ? false : recursive;
		return share.execute(new OpDeleteEntry(path, realRecursive));
	}

	public SmbSharedEntryMetadata getEntryMetadata(String path) {
		return share.execute(new OpGetEntryMetadata(path));
	}

	/**
	 * Arguments are checked here, before any connection; offset must be at least 0 and length at
	 * least 1.
	 */
	public Consumer<OutputStream> readFilePartHandler(String filePath, Long offset, Integer length) {
		if (offset == null || length == null || offset < 0 || length < 1) {
			throw new SMBRuntimeException("Invalid arguments. Expected 'offset' and 'length' to have consistent values.");
		}
		// Nothing is read until the consumer is invoked, and each invocation opens a new
		// connection and reads the range into the given stream.
		return output -> share.execute(new OpReadFilePart(filePath, offset, length, output));
	}

	public SmbWriteResult writeFilePart(String filePath, long offset, InputStream input) {
		return share.execute(new OpWriteFilePart(filePath, offset, input));
	}

}
