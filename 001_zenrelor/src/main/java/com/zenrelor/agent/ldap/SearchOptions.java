/*
 * Mutable JSON body for a directory search, bound by Jackson through its bean accessors. The
 * fields only carry the request; choosing between lookup and search is left to the code that reads
 * them.
 */
package com.zenrelor.agent.ldap;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Arrays;

/**
 * Body of the object search. With dn set, a single lookup is done; otherwise filter is searched
 * under the base. Snake case gives dn, filter, limit, use_paging, page_size and page_cookie. The
 * cookie is the base64 text that the previous page returned as page_cookie.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SearchOptions {
    private String dn;
    private String filter;
    private Integer limit;
    /**
     * Primitive, so a body without use_paging binds as false. In contrast, limit and pageSize are
     * Integer and stay null when absent, which lets callers tell "unset" from zero.
     */
    private boolean usePaging;
    private Integer pageSize;
    /**
     * Jackson reads a byte array from a base64 JSON string, which is how the cookie text returned
     * by the previous page comes back here as raw bytes.
     */
    private byte[] pageCookie;

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public boolean isUsePaging() {
        return usePaging;
    }

    public void setUsePaging(boolean usePaging) {
        this.usePaging = usePaging;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public byte[] getPageCookie() {
        return pageCookie;
    }

    public void setPageCookie(byte[] pageCookie) {
        this.pageCookie = pageCookie;
    }

    @Override
    public String toString() {
        // The cookie is printed as its decimal byte values, such as [1, 2, 3], not as the base64
        // text the client sent.
        return "SearchOptions{dn=" + dn + ", filter=" + filter + ", limit=" + limit
            + ", usePaging=" + usePaging + ", pageSize=" + pageSize
            + ", pageCookie=" + Arrays.toString(pageCookie) + "}";
    }
}
