package com.example.createtickcontroller.web;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.sun.net.httpserver.HttpExchange;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Token-bucket budgets for requests to this server, per client and across all clients,
 * kept separately for API and asset requests.
 */
final class PublicRateLimiter {

    /** Per client budget map: above this the least recently seen client is dropped. */
    static final int MAX_CLIENTS = 4096;

    /**
     * API refills 5 tokens per second up to 20; ASSET refills 50 per second up to 300.
     */
    enum Kind {
        /** API requests. */
        API(5, 20),
        /** Asset requests: bytes copied out of Minecraft's or a mod's jar. */
        ASSET(50, 300);

        /** Refill rate in tokens per second, and bucket capacity. */
        final double ratePerSecond, burst;

        Kind(double rate, double burst) {
            this.ratePerSecond = rate;
            this.burst = burst;
        }
    }

    private static final class Buckets {
        /**
         * Both arrays are indexed by Kind ordinal.
         */
        final double[] tokens = new double[Kind.values().length];
        final long[] lastNanos = new long[Kind.values().length];

        Buckets(long now) {
            for (Kind k : Kind.values()) {
                // A new client, including one evicted and seen again, starts with a full bucket.
                tokens[k.ordinal()] = k.burst;
                lastNanos[k.ordinal()] = now;
            }
        }
    }

    /**
     * Access order (the third argument) makes every get count as use, so eviction drops the least
     * recently seen client once there are more than 4096.
     */
    private final LinkedHashMap<String, Buckets> table = new LinkedHashMap<>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Buckets> eldest) {
            return size() > MAX_CLIENTS;
        }
    };

    /** 0 when spent, otherwise the wait in seconds before the bucket holds {@code cost} again. */
    synchronized long tryAcquire(String clientKey, Kind kind, double cost) {
        long now = System.nanoTime();
        Buckets b = table.get(clientKey);
        if (b == null) {
            b = new Buckets(now);
            table.put(clientKey, b);
        }
        int i = kind.ordinal();
        double elapsed = (now - b.lastNanos[i]) / 1_000_000_000.0;
        b.lastNanos[i] = now;
        // Refill is capped at burst. A negative elapsed time counts as none.
        double tokens = Math.min(kind.burst, b.tokens[i] + Math.max(0, elapsed) * kind.ratePerSecond);
        if (tokens >= cost) {
            b.tokens[i] = tokens - cost;
            return 0;
        }
        // A refused request spends nothing, but the refill up to now is stored and the clock moved
        // on.
        b.tokens[i] = tokens;
        // Always at least 1. Example: an API bucket at 0.5 tokens and cost 1 gives ceil(0.5 / 5) =
        // 1 second.
        return Math.max(1, (long) Math.ceil((cost - tokens) / kind.ratePerSecond));
    }

    synchronized void charge(String clientKey, Kind kind, double cost) {
        // Also rejects NaN.
        if (!(cost > 0)) return;
        long now = System.nanoTime();
        Buckets b = table.get(clientKey);
        if (b == null) { b = new Buckets(now); table.put(clientKey, b); }
        int i = kind.ordinal();
        double elapsed = (now - b.lastNanos[i]) / 1_000_000_000.0;
        b.lastNanos[i] = now;
        double tokens = Math.min(kind.burst, b.tokens[i] + Math.max(0, elapsed) * kind.ratePerSecond);
        // Debt is floored at minus burst. Example: an API bucket at -20 needs 21 / 5 = 4.2 s to
        // afford one request again.
        b.tokens[i] = Math.max(-kind.burst, tokens - cost);
    }

    /** Discards every per-client and global budget. */
    synchronized void clear() {
        table.clear();
        for (int i = 0; i < global.length; i++) {
            // NaN marks a budget as unused, so the next call starts it full.
            synchronized (global[i]) { globalTokens[i] = Double.NaN; globalLast[i] = 0; }
        }
    }

    // Budgets shared by all clients, one per Kind.
    private final Object[] global = { new Object(), new Object() };
    private final double[] globalTokens = { Double.NaN, Double.NaN };
    private final long[] globalLast = { 0, 0 };

    /** Total requests per second across all visitors. 0 when spent, otherwise the wait in seconds. */
    long tryAcquireGlobal(Kind kind) {
        int i = kind.ordinal();
        // The configured rate is floored at 1 per second. Burst is twice the rate, so a rate of 10
        // allows 20 at once.
        double rate = Math.max(1, kind == Kind.API
            ? TickControllerConfig.logisticsGlobalApiRate
            : TickControllerConfig.logisticsGlobalAssetRate);
        double burst = rate * 2;
        synchronized (global[i]) {
            long now = System.nanoTime();
            double tokens;
            if (Double.isNaN(globalTokens[i])) {
                tokens = burst;
            } else {
                double elapsed = Math.max(0, (now - globalLast[i]) / 1_000_000_000.0);
                tokens = Math.min(burst, globalTokens[i] + elapsed * rate);
            }
            globalLast[i] = now;
            if (tokens >= 1) { globalTokens[i] = tokens - 1; return 0; }
            globalTokens[i] = tokens;
            // A refused global request always reports a one-second wait.
            return 1;
        }
    }

    /** Spends {@code cost} from the shared budget after the fact. Unlike the acquire this never
     *  refuses; the budget may go negative down to minus its burst. */
    void chargeGlobal(Kind kind, double cost) {
        if (!(cost > 0)) return;
        int i = kind.ordinal();
        double rate = Math.max(1, kind == Kind.API
            ? TickControllerConfig.logisticsGlobalApiRate
            : TickControllerConfig.logisticsGlobalAssetRate);
        double burst = rate * 2;
        synchronized (global[i]) {
            long now = System.nanoTime();
            double base = Double.isNaN(globalTokens[i]) ? burst
                : Math.min(burst, globalTokens[i] + Math.max(0, (now - globalLast[i]) / 1_000_000_000.0) * rate);
            globalLast[i] = now;
            globalTokens[i] = Math.max(-burst, base - cost);
        }
    }

    /** The key of a client's budget: the peer address, or the last X-Forwarded-For entry when the
     *  peer is a trusted proxy. IPv6 clients are keyed by their /64 prefix. */
    static String clientKey(HttpExchange exchange) {
        InetAddress addr = null;
        InetSocketAddress peer = exchange.getRemoteAddress();
        if (TickControllerConfig.logisticsViewTrustProxy
                && peer != null && trustedProxy(peer.getAddress())) {
            List<String> xff = exchange.getRequestHeaders().get("X-Forwarded-For");
            if (xff != null && !xff.isEmpty()) {
                // Only the last header line is read, and within it the entry after the last comma:
                // the one added by the proxy nearest this server.
                String last = xff.get(xff.size() - 1);
                int comma = last.lastIndexOf(',');
                // An entry that does not parse as a literal falls back to the peer address.
                addr = parseLiteral((comma >= 0 ? last.substring(comma + 1) : last).trim());
            }
        }
        if (addr == null) {
            InetSocketAddress remote = exchange.getRemoteAddress();
            addr = remote != null ? remote.getAddress() : null;
        }
        return keyOf(addr);
    }

    /** The configured trusted peers, parsed once per distinct config list and kept as the hex
     *  of their address bytes. */
    private static volatile List<String> proxyCfg = null;
    private static volatile Set<String> proxyKeys = Set.of();

    /** Whether a directly connected peer is one of the proxies this server trusts. The
     *  parse result is cached against the identity of the config list. */
    static boolean trustedProxy(InetAddress peer) {
        if (peer == null) return false;
        List<String> cfg = TickControllerConfig.logisticsViewProxyAddresses;
        // Compared by identity: a reloaded config that yields a new list triggers a reparse. A
        // change made inside the same list object is not seen.
        if (cfg != proxyCfg) {
            var keys = new HashSet<String>();
            for (String s : cfg) {
                var a = s == null ? null : parseLiteral(s.trim());
                // Kept as raw bytes, so different spellings of the same address match.
                if (a != null) keys.add(HexFormat.of().formatHex(a.getAddress()));
            }
            proxyKeys = Set.copyOf(keys);
            // Keys are stored before the list, so a reader that sees the new list also sees its
            // keys.
            proxyCfg = cfg;
        }
        return proxyKeys.contains(HexFormat.of().formatHex(peer.getAddress()));
    }

    /** IPv4 by the full address, IPv6 by its /64 prefix. */
    static String keyOf(InetAddress addr) {
        if (addr == null) return "?";
        if (addr instanceof Inet4Address) return "4:" + addr.getHostAddress();
        byte[] b = addr.getAddress();
        // The first 8 bytes are the /64. The key is "6:" plus 16 hex digits plus "/64", so every
        // address in that prefix shares one budget.
        if (addr instanceof Inet6Address && b.length == 16) {
            var sb = new StringBuilder(20).append("6:");
            for (int i = 0; i < 8; i++) {
                sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16))
                    .append(Character.forDigit(b[i] & 0xF, 16));
            }
            return sb.append("/64").toString();
        }
        return "?" + addr.getHostAddress();
    }

    /** A literal parse, never a lookup: the headers we read must not be able to make this
     *  server resolve a name. */
    private static final Pattern IPV4 = Pattern.compile(
        "^(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])(\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])){3}$");
    private static final Pattern IPV6_CHARS = Pattern.compile(
        "^[0-9A-Fa-f:.]{2,45}$");

    /**
     * 45 characters is the longest textual IPv6 form, including one with an embedded IPv4 tail.
     */
    static InetAddress parseLiteral(String s) {
        if (s == null || s.isEmpty() || s.length() > 45) return null;
        try {
            if (IPV4.matcher(s).matches()) {
                String[] parts = s.split("\\.");
                byte[] b = new byte[4];
                // The pattern allows no leading zeros and nothing above 255, so each part parses
                // as a plain decimal byte.
                for (int i = 0; i < 4; i++) b[i] = (byte) Integer.parseInt(parts[i]);
                return InetAddress.getByAddress(b);
            }
            if (s.indexOf(':') >= 0 && IPV6_CHARS.matcher(s).matches()) {
                // With brackets, getByName accepts only an IPv6 literal and throws otherwise
                // rather than resolving a name. The character check already excludes scope
                // suffixes.
                return InetAddress.getByName("[" + s + "]");
            }
        } catch (Exception ignored) {}
        return null;
    }
}
