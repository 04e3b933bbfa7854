/*
 * Identifies a request by a byte array: either 16 SecureRandom bytes or bytes decoded from
 * protobuf or a hex string. It is rendered as lowercase hex or as an MD5 digest of those bytes.
 */
package com.zenrelor.agent.net;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

public record RequestId(byte[] bytes) {

    private static final Random RAND = new SecureRandom();
    private static final BaseEncoding HEX = BaseEncoding.base16().lowerCase();
    private static final HashFunction MD5 = Hashing.md5();

    public RequestId {
        Objects.requireNonNull(bytes, "bytes");
    }

    public static RequestId decode(ByteString byteString) {
        return new RequestId(byteString.toByteArray());
    }

    public static RequestId decode(String hex) {
        return new RequestId(HEX.decode(hex));
    }

    public static RequestId generate() {
        var bytes = new byte[16];
        RAND.nextBytes(bytes);
        return new RequestId(bytes);
    }

    public String encode() {
        // Two lowercase hex characters per byte, so a generated id gives 32 characters.
        return HEX.encode(bytes);
    }

    public String hash() {
        return MD5.hashBytes(bytes).toString();
    }

    /**
     * Overridden because a record's default equals compares array references; comparing contents
     * lets decoded and generated ids with equal bytes act as the same map key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RequestId requestId = (RequestId) o;
        return Arrays.equals(bytes, requestId.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

}
