/*
 * Layers optional per-flag replacements over a DriverCapabilities record. The four flags are
 * filled either by Jackson from JSON, or from a Configuration's capability_ keys. A null flag
 * means "not set", so override builds a new record that takes each non-null flag in place of the
 * matching base value.
 */
package com.zenrelor.agent.db;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenrelor.agent.config.Configuration;

/**
 * Ability to override properties from {@link DriverCapabilities}
 *
 */
public class DriverCapabilitiesOverride {

	/**
	 * Boxed Boolean, so a property absent from the JSON stays null and keeps the base value.
	 */
	@JsonProperty("jdbc_batching")
	private Boolean jdbcBatching;
	
	@JsonProperty("return_pk_auto")
	private Boolean returnPkAuto;
	
	@JsonProperty("return_pk_ids")
	private Boolean returnPkByIds;
	
	@JsonProperty("return_pk_indices")
	private Boolean returnPkByIndices;
	
	public DriverCapabilitiesOverride() {
	}

	public DriverCapabilitiesOverride(Configuration configuration) {
		
		// Configuration keys differ from the JSON names, for example capability_jdbc_batch_update
		// here versus jdbc_batching.
		jdbcBatching = configuration.getBoolean("capability_jdbc_batch_update");
		returnPkAuto = configuration.getBoolean("capability_return_pk_auto");
		returnPkByIds = configuration.getBoolean("capability_return_pk_ids");
		returnPkByIndices = configuration.getBoolean("capability_return_pk_indices");
	}

	/**
	 * Returns a new record and leaves base unchanged; each of the four flags is resolved on its
	 * own.
	 */
	public DriverCapabilities override(DriverCapabilities base) {
		return new DriverCapabilities(
				override(jdbcBatching, base.jdbcBatching()),
				override(returnPkAuto, base.returnPkAuto()),
				override(returnPkByIds, base.returnPkByIds()),
				override(returnPkByIndices, base.returnPkByIndices())
		);
	}

	private static boolean override(Boolean override, boolean base) {
		// Null override, base true gives true; override false, base true gives false.
		return override != null ? override : base;
	}
	
	@Override
	public String toString() {
		return "BatchInsertCapabilitiesOverride [jdbcBatching=" + jdbcBatching + ", returnPkAuto=" + returnPkAuto
				  + ", returnPkByIds=" + returnPkByIds + ", returnPkByIndices=" + returnPkByIndices + "]";
	}

	public Boolean getJdbcBatching() {
		return jdbcBatching;
	}

	public void setJdbcBatching(Boolean jdbcBatching) {
		this.jdbcBatching = jdbcBatching;
	}

	public Boolean getReturnPkAuto() {
		return returnPkAuto;
	}

	public void setReturnPkAuto(Boolean returnPkAuto) {
		this.returnPkAuto = returnPkAuto;
	}

	public Boolean getReturnPkByIds() {
		return returnPkByIds;
	}

	public void setReturnPkByIds(Boolean returnPkByIds) {
		this.returnPkByIds = returnPkByIds;
	}

	public Boolean getReturnPkByIndices() {
		return returnPkByIndices;
	}

	public void setReturnPkByIndices(Boolean returnPkByIndices) {
		this.returnPkByIndices = returnPkByIndices;
	}
}
