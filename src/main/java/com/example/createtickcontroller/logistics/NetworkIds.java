/*
 * Turns a network UUID into a short public id by hashing its 128 bits with SHA-256 and keeping
 * only the first six digest bytes as hex.
 */
package com.example.createtickcontroller.logistics;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

/**
 * Public network ids: 12 lowercase hex digits (48 bits of a SHA-256 of the network UUID). The same
 * UUID always gives the same id, so links and rings survive restarts, while the id does not reveal
 * the UUID itself (the frequency anyone could tune a link to).
 */
final class NetworkIds {
    private NetworkIds() {}

    static String of(UUID networkId) {
        // The buffer holds the most significant long, then the least, big-endian, so equal UUIDs
        // always feed the digest the same 16 bytes.
        ByteBuffer b = ByteBuffer.allocate(16);
        b.putLong(networkId.getMostSignificantBits()).putLong(networkId.getLeastSignificantBits());
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(b.array());
            // Six bytes become twelve digits, two lowercase hex digits per byte; for example, byte
            // 0x0a becomes "0a".
            return HexFormat.of().formatHex(h, 0, 6);
        } catch (NoSuchAlgorithmException e) {
            // Every JDK ships SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
