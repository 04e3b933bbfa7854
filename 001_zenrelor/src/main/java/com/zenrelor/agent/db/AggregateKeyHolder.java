/*
 * Merges several Spring KeyHolders into one whose getKeyList concatenates their generated-key
 * rows, while every single-key accessor throws instead.
 */
package com.zenrelor.agent.db;

import java.util.List;
import java.util.Map;

import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.support.KeyHolder;

public class AggregateKeyHolder implements KeyHolder {

    /**
     * Order of this list sets the order of the merged rows.
     */
    private final List<KeyHolder> holders;

    public AggregateKeyHolder(List<KeyHolder> holders) {
        this.holders = holders;
    }

    @Override
    public Number getKey() throws InvalidDataAccessApiUsageException {
        // We don't support legacy APIs
        throw unsupportedApi();
    }

    @Override
    public <T> T getKeyAs(Class<T> keyType) throws InvalidDataAccessApiUsageException {
        // We don't support legacy APIs
        throw unsupportedApi();
    }

    @Override
    public Map<String, Object> getKeys() throws InvalidDataAccessApiUsageException {
        // We don't support legacy APIs
        throw unsupportedApi();
    }

    @Override
    public List<Map<String, Object>> getKeyList() {
        // Rows keep holder order, then row order within each holder, so holders with 2 and 3 rows
        // give 5 maps, the first holder's first; the result is unmodifiable.
        return holders.stream()
                .flatMap(keyHolder -> keyHolder.getKeyList().stream())
                .toList();
    }

    /**
     * Returned, not thrown, so each caller can write throw and the compiler sees the method end.
     */
    private InvalidDataAccessApiUsageException unsupportedApi() {
        return new InvalidDataAccessApiUsageException("Legacy single-row APIs are not supported");
    }
}
