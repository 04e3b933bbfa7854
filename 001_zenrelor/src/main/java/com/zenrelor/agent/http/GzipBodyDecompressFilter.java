/*
 * Transparently decompresses request bodies whose Content-Encoding mentions gzip, so downstream
 * servlets read plain bytes. doFilter swaps the request for a GzippedRequestWrapper; the wrapper
 * creates a single GzippedServletInputStream on first use and builds its reader on top of that
 * same stream. The stream counts the decompressed bytes and throws an IOException once the count
 * passes the configured limit, which defaults to 1 GiB. Requests with any other encoding pass
 * through unchanged.
 */
package com.zenrelor.agent.http;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An HTTP {@link jakarta.servlet.Filter} implementation which will decompress GZIP request payloads.
 */
public class GzipBodyDecompressFilter implements Filter {
  private static final Logger LOG = LoggerFactory.getLogger(GzipBodyDecompressFilter.class);

  /**
   * 1024 × 1024 × 1024 = 1,073,741,824 decompressed bytes.
   */
  private static final long DEFAULT_DECOMPRESSED_BODY_SIZE_LIMIT = 1024L * 1024L * 1024L; // 1GiB
  private final long decompressedBodySizeLimit;

  /**
   * Creates a new {@link GzipBodyDecompressFilter} which will limit the decompressed body size to
   * the default limit of 1024 MiB.
   */
  public GzipBodyDecompressFilter() {
    this(DEFAULT_DECOMPRESSED_BODY_SIZE_LIMIT);
  }

  /**
   * Creates a new {@link GzipBodyDecompressFilter} which will limit the decompressed body size.
   *
   * @param      decompressedBodySizeLimit   the request body limit
   * @see        #DEFAULT_DECOMPRESSED_BODY_SIZE_LIMIT
   */
  public GzipBodyDecompressFilter(long decompressedBodySizeLimit) {
    this.decompressedBodySizeLimit = decompressedBodySizeLimit;
    LOG.debug("Decompressed body size limit is {} bytes", decompressedBodySizeLimit);
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // No configuration needed.
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest httpRequest = (HttpServletRequest)request;
    String encoding = httpRequest.getHeader("Content-Encoding");
    if (LOG.isTraceEnabled()) {
      LOG.trace("Content encoding is {}", encoding == null ? "unknown" : encoding);
    }
    // A substring match, so values such as "x-gzip" or "deflate, gzip" also select the wrapper.
    if (encoding != null && encoding.contains("gzip")) {
      // The raw length is read only for trace logging; it says nothing about the decompressed
      // size.
      long length = httpRequest.getContentLengthLong();
      if (LOG.isTraceEnabled()) {
        LOG.trace("Gzipped body detected in request {} {}", httpRequest.getMethod(), httpRequest.getRequestURI());
        LOG.trace("Raw body length is {}", length == -1 ? "unknown" : (length + " bytes"));
      }
      // Only the request seen by the rest of the chain is replaced; the response is forwarded
      // untouched.
      request = new GzippedRequestWrapper(httpRequest, decompressedBodySizeLimit);
    }
    chain.doFilter(request, response);
  }

  @Override
  public void destroy() {
    // Nothing to clean up.
  }

  /**
   * An HTTP request wrapper class which wraps the underlying HTTP input stream in a
   * {@link GzippedServletInputStream}.
   */
  static final class GzippedRequestWrapper extends HttpServletRequestWrapper {
    private ServletInputStream stream;
    private BufferedReader reader;
    private final long bodySizeLimit;

    public GzippedRequestWrapper(HttpServletRequest request, long bodySizeLimit) {
      super(request);
      this.bodySizeLimit = bodySizeLimit;
    }

    // The content length is unknown and, therefore, should not be returned.
    @Override
    public int getContentLength() {
      // The Content-Length header describes the compressed bytes, so -1 tells readers the
      // decompressed length is unknown.
      return -1;
    }

    @Override
    public long getContentLengthLong() {
      return -1L;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
      // Created once and reused, so repeated calls, and the reader built below, all share the same
      // decompression state and byte count.
      if (stream == null) {
        ServletInputStream raw = getRequest().getInputStream();
        stream = new GzippedServletInputStream(raw, bodySizeLimit);
      }
      return stream;
    }

    @Override
    public BufferedReader getReader() throws IOException {
      if (reader == null) {
        // Decodes with the request's declared charset, or the fallback given by
        // getCharacterEncoding.
        InputStreamReader isr = new InputStreamReader(getInputStream(), getCharacterEncoding());
        reader = new BufferedReader(isr);
      }
      return reader;
    }

    @Override
    public String getCharacterEncoding() {
      String enc = super.getCharacterEncoding();
      return enc != null ? enc : "ISO-8859-1"; // Default is ISO-8859-1.
    }
  }

  /**
   * A {@link ServletInputStream} wrapper around a GZIP input stream.
   */
  static class GzippedServletInputStream extends ServletInputStream {
    private final ServletInputStream raw;
    private final GZIPInputStream gzipped;
    private final long readLimit;
    private boolean finished = false;
    private long read = 0;

    public GzippedServletInputStream(ServletInputStream input, long readLimit) throws IOException {
      this.raw = input;
      // The GZIPInputStream constructor reads the gzip header from the raw stream immediately, so
      // a body without a valid header fails here on the first getInputStream call.
      this.gzipped = new GZIPInputStream(input);
      this.readLimit = readLimit;
    }

    @Override
    public boolean isFinished() {
      return finished;
    }

    @Override
    public boolean isReady() {
      // Readiness follows only the end-of-stream flag; it is not derived from the raw stream's
      // readiness.
      return !isFinished();
    }

    @Override
    public void setReadListener(ReadListener readListener) {
      // The listener is registered on the compressed source stream, so its callbacks reflect the
      // arrival of raw bytes.
      raw.setReadListener(readListener);
    }

    @Override
    public int read() throws IOException {
      int b = gzipped.read();
      if (b != -1) {
        read++;
        ensureReadLimitNotExceeded();
      } else {
        finished = true;
      }
      return b;
    }

    @Override
    public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int n = gzipped.read(b, off, len);
      if (n != -1) {
        // Bytes are counted before the limit check, so the read that crosses the limit throws
        // after filling the buffer; with a limit of 10, a read returning 12 bytes makes the total
        // 12 and throws.
        read += n;
        ensureReadLimitNotExceeded();
      } else {
        finished = true;
      }
      return n;
    }

    private void ensureReadLimitNotExceeded() throws IOException {
      // The comparison is strict, so a body of exactly readLimit decompressed bytes is allowed.
      if (read > readLimit) {
        throw new IOException("gzipped contents size exceeded the configured limit of " + readLimit + " bytes");
      }
    }

    @Override
    public void close() throws IOException {
      // Closing the GZIPInputStream also closes the underlying raw servlet stream.
      gzipped.close();
      LOG.trace("Read {} bytes", read);
    }
  }
}
