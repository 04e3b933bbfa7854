package com.zenrelor.agent.net;

import io.netty.handler.codec.CharSequenceValueConverter;
import io.netty.handler.codec.DefaultHeaders;
import io.netty.handler.codec.DefaultHeadersImpl;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.util.AsciiString;

import java.util.List;

/**
 * A nicer {@link HttpHeaders} version adding new helper methods.
 * <ul>
 *     <li>{@link ZenrelorHttpHeaders#getFirstAndRemoveAll(CharSequence)}</li>
 *     <li>{@link ZenrelorHttpHeaders#getFirstAndRemoveAll(CharSequence, String)}</li>
 * </ul>
 */
public class ZenrelorHttpHeaders extends DefaultHttpHeaders {

    /**
     * The same store passed to super is kept here so that getAllAndRemove, which the parent does
     * not expose, is reachable.
     */
    private final DefaultHeaders<CharSequence, CharSequence, ?> headers;

    protected ZenrelorHttpHeaders(DefaultHeaders<CharSequence, CharSequence, ?> headers) {
        super(headers);
        this.headers = headers;
    }

    public ZenrelorHttpHeaders() {
        // Names are hashed case-insensitively. The NOT_NULL validator rejects only null names, so
        // no HTTP token check is made.
        this(new DefaultHeadersImpl<>(
            AsciiString.CASE_INSENSITIVE_HASHER,
            new CharSequenceValueConverter(),
            DefaultHeaders.NameValidator.NOT_NULL
        ));
    }

    /**
     * @see #getFirstAndRemoveAll(CharSequence, String)
     */
    public String getFirstAndRemoveAll(CharSequence key) {
        return getFirstAndRemoveAll(key, null);
    }

    /**
     * Gets the first values for the matching key passed as a {@link String} and removes all values for this header.
     * If nothing can be found <code>defaultValue</code> is used
     *
     * @param key          the key to match
     * @param defaultValue value return if key is missing
     * @return Corresponding {@link String} or the first values for the matching key in the datas
     */
    public String getFirstAndRemoveAll(CharSequence key, String defaultValue) {
        // A single call fetches and removes every value. A missing key gives an empty list and so
        // defaultValue. Values after the first are dropped.
        List<CharSequence> values = headers.getAllAndRemove(key);
        return values.isEmpty() ? defaultValue : values.get(0).toString();
    }

}
