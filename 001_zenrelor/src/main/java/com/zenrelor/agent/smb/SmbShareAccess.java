package com.zenrelor.agent.smb;

import com.hierynomus.smbj.share.DiskShare;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs a function against a DiskShare, handing each call a connection unit that it closes
 * afterwards.
 */
public class SmbShareAccess {

	private final Supplier<SmbShareUnit> shareUnitSupplier;

	SmbShareAccess(Supplier<SmbShareUnit> shareUnitSupplier) {
		this.shareUnitSupplier = Objects.requireNonNull(shareUnitSupplier, "shareUnitSupplier");
	}

	public <V> V execute(Function<DiskShare, V> function) {
		// The unit is closed after the function returns or throws, so the DiskShare must not be
		// kept or used once the function finishes.
		try (final var shareUnit = shareUnitSupplier.get()) {
			return function.apply(shareUnit.diskShare());
		}
	}

}
