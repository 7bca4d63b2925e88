package com.example.createtickcontroller.logistics;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * History: sampled time-series per logistics network.
 *
 * One bounded ring per watched network (180 samples every 10 s), with at most
 * 16 rings kept; each ring is published pre-encoded as JSON.
 */
final class LogisticsHistory {
    /**
     * 180 samples at 10 s each keep 30 minutes of history per network.
     */
    static final long INTERVAL_MS = 10_000L;
    static final int SAMPLES = 180;
    static final int MAX_NETS = 16;

    /// One network's series, pre-encoded, keyed by network id.
    static final ConcurrentHashMap<String, LogisticsPublicData.Encoded> PUBLISHED = new ConcurrentHashMap<>();

    /// Per-instance nonce, part of every published history key.
    private final String nonce = Integer.toHexString(new java.security.SecureRandom().nextInt() | 0x10000000);
    /**
     * Pre-incremented in encode, so versions start at 1. The random nonce keeps keys from
     * different instances apart. Setting bit 28 makes its hex form always 8 digits.
     */
    private long seq = 0;

    private static final class Ring {
        final ArrayDeque<Sample> samples = new ArrayDeque<>(SAMPLES);
        long nextMs = 0L;
    }

    /**
     * Access order: get and put move a ring to the end, so the first key is always the least
     * recently used one, and eviction takes it from the front.
     */
    private final LinkedHashMap<String, Ring> rings = new LinkedHashMap<>(32, 0.75f, true);

    /// Sample every {@link #INTERVAL_MS} for the detailed networks, pruning rings
    /// for networks no longer present and evicting the least recently used ring
    /// when the cap is reached.
    void tick(long nowMs, List<String> detailed, Map<String, LogisticsEval.NetEval> byId) {
        // Drops rings, and their published series, for networks that are absent from byId this
        // tick.
        java.util.Iterator<java.util.Map.Entry<String, Ring>> it = rings.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, Ring> e = it.next();
            if (!byId.containsKey(e.getKey())) { it.remove(); PUBLISHED.remove(e.getKey()); }
        }
        for (String id : detailed) {
            LogisticsEval.NetEval ev = byId.get(id);
            if (ev == null) continue;
            Ring r = rings.get(id);
            // An existing ring waits for nextMs, while a new ring samples at once. For example,
            // nextMs 20 000 and now 35 000 give the next boundary 20 000 + 10 000 × 2 = 40 000.
            if (r != null && nowMs < r.nextMs) continue;
            if (r == null) {
                // Uses >= because one ring is about to be added, which keeps the count at most
                // MAX_NETS.
                while (rings.size() >= MAX_NETS) {
                    java.util.Iterator<String> k = rings.keySet().iterator();
                    String old = k.next();
                    k.remove();
                    PUBLISHED.remove(old);
                }
                r = new Ring();
                rings.put(id, r);
            }
            /// Advance to the next interval boundary, skipping any missed ones.
            r.nextMs = r.nextMs == 0L ? nowMs + INTERVAL_MS
                : r.nextMs + INTERVAL_MS * Math.max(1L, (nowMs - r.nextMs) / INTERVAL_MS + 1L);
            // nextMs has already moved, so a sample skipped for an unchanged gameTime waits a full
            // interval.
            Sample last = r.samples.peekLast();
            /// No new sample for an unchanged gameTime; the previous sample's
            /// gameTime also anchors the top-talkers flow window.
            if (last != null && last.gt() == ev.gameTime) continue;
            r.samples.addLast(sample(ev, nowMs, last == null ? -1L : last.gt()));
            while (r.samples.size() > SAMPLES) r.samples.removeFirst();
            // The whole series is re-encoded and replaced on every new sample.
            PUBLISHED.put(id, encode(id, r, ev.gameTime));
        }
    }

    void clear() { rings.clear(); PUBLISHED.clear(); }

    // ---- sample ---------------------------------------------------------

    /// One history point.
    record Sample(long t, long gt, int chainPkgs, int looping, int ground,
                  int queue, int saturated, int backedUp,
                  int s1, int s2, int s3, double costUs,
                  int delivered, int rejected, int busy, int packed,
                  boolean partial, String top) {}

    /// Writes one network's series as a JSON object.
    private static void writeFrame(com.google.gson.stream.JsonWriter jw, String id, long gameTime, Iterable<Sample> samples) throws java.io.IOException {
        jw.beginObject();
        jw.name("id").value(id);
        jw.name("interval").value(INTERVAL_MS / 1000L);
        jw.name("max").value((long) SAMPLES);
        jw.name("gameTime").value(gameTime);
        jw.name("samples").beginArray();
        for (Sample s : samples) {
            jw.beginObject();
            jw.name("t").value(s.t());
            jw.name("gt").value(s.gt());
            jw.name("chainPkgs").value(s.chainPkgs());
            jw.name("looping").value(s.looping());
            /// Unknown ground is written as null rather than 0.
            if (s.ground() < 0) jw.name("ground").nullValue(); else jw.name("ground").value(s.ground());
            jw.name("queue").value(s.queue());
            jw.name("saturated").value(s.saturated());
            jw.name("backedUp").value(s.backedUp());
            // Counts of issues with severity 1, 2 and 3. Other severities are not counted.
            jw.name("issues").beginArray().value(s.s1()).value(s.s2()).value(s.s3()).endArray();
            jw.name("costUs").value(s.costUs());
            jw.name("flows");
            // A negative delivered means no flow data was available, so flows is written as null.
            if (s.delivered() < 0) jw.nullValue();
            else {
                jw.beginObject().name("delivered").value(s.delivered())
                    .name("rejected").value(s.rejected())
                    .name("busy").value(s.busy()).name("packed").value(s.packed());
                if (s.partial()) jw.name("partial").value(true);
                jw.endObject();
            }
            // top is already a JSON string and is inserted as is.
            if (s.top() != null) jw.name("top").jsonValue(s.top());
            jw.endObject();
        }
        jw.endArray().endObject();
    }

    /// Top-talker list caps.
    static final int TOP_LOOP = 5, TOP_CHAIN = 5, TOP_WHEELS = 3, TOP_REQ = 6, TOP_REJ = 5, TOP_GROUND = 3;
    /// Longest top-talkers flow window, in ticks.
    static final long TOP_WINDOW_TICKS = 24 * 50;

    /// This network's top talkers (looping and chain addresses, loaded wheels,
    /// requests, rejections, ground) as a JSON string, or null when there is
    /// nothing to report.
    static String top(LogisticsEval.NetEval ev, long prevGt) {
        java.util.HashMap<String, int[]> loop = new java.util.HashMap<>(), chain = new java.util.HashMap<>();
        java.util.HashMap<String, int[]> ground = new java.util.HashMap<>();
        java.util.List<LogisticsModel.PkgRaw> pkgs = ev.raw.packages();
        // The pending sentinel is checked by identity. While packages are pending, loop and chain
        // stay empty.
        if (pkgs != LogisticsModel.PKGS_PENDING) {
            for (LogisticsModel.PkgRaw p : pkgs) {
                chain.computeIfAbsent(p.addr(), k -> new int[1])[0]++;
                // This is the same looping rule as in sample(): no destination and more than 600
                // loop ticks.
                if (p.to() == Long.MIN_VALUE && p.loopTicks() > 600)
                    loop.computeIfAbsent(p.addr(), k -> new int[1])[0]++;
            }
        }
        java.util.ArrayList<java.util.Map.Entry<String, int[]>> wheels = new java.util.ArrayList<>();
        // Only chains with no foreign marker and a positive load count as wheels.
        for (LogisticsEval.NodeV n : ev.nodes) if (n.raw instanceof LogisticsModel.ChainRaw c && n.foreign == null) {
            int load = c.looping() + c.travelling();
            if (load > 0) wheels.add(new java.util.AbstractMap.SimpleEntry<>(n.key, new int[]{load}));
        }
        /// Each ground pile is split evenly among its addresses, the remainder
        /// going to the first; piles without addresses count under null.
        for (LogisticsModel.GroundRaw g : ev.ground) {
            java.util.List<String> a = g.addrs();
            if (a == null || a.isEmpty()) { ground.computeIfAbsent(null, k -> new int[1])[0] += g.n(); continue; }
            // For example, 7 packages over 3 addresses give a share of 2 and a rest of 1, so the
            // counts are 3, 2 and 2.
            int share = g.n() / a.size(), rest = g.n() - share * a.size();
            for (int i = 0; i < a.size(); i++)
                ground.computeIfAbsent(a.get(i), k -> new int[1])[0] += share + (i == 0 ? rest : 0);
        }
        // The window starts at the previous sample's gameTime when that is at most 1200 ticks
        // back, and otherwise 1200 ticks before now. For example, at gameTime 5000 a prevGt of
        // 4800 gives 4800, and a prevGt of 3000 gives 3800.
        long from = prevGt >= 0 && ev.gameTime - prevGt <= TOP_WINDOW_TICKS ? prevGt : ev.gameTime - TOP_WINDOW_TICKS;
        LogisticsFlows.Top ft = LogisticsFlows.top(ev.id(), from, ev.gameTime);
        // loop is not checked because it only holds addresses that are also in chain.
        if (chain.isEmpty() && wheels.isEmpty() && ground.isEmpty() && ft == null) return null;
        /// Entries are written as [key, count] arrays so a null key fits.
        java.io.StringWriter sw = new java.io.StringWriter(256);
        try (com.google.gson.stream.JsonWriter jw = new com.google.gson.stream.JsonWriter(sw)) {
            jw.setHtmlSafe(false);
            /// null is a real key here, so it must be written, not dropped.
            jw.setSerializeNulls(true);
            jw.beginObject();
            pairs(jw, "loop", new java.util.ArrayList<>(loop.entrySet()), TOP_LOOP);
            pairs(jw, "chain", new java.util.ArrayList<>(chain.entrySet()), TOP_CHAIN);
            pairs(jw, "wheels", wheels, TOP_WHEELS);
            /// Flow data only when LogisticsFlows has any for this window.
            if (ft != null) {
                jw.name("polled").value(true);
                java.util.ArrayList<java.util.Map.Entry<com.example.createtickcontroller.logistics.LogisticsFlows.ReqKey, int[]>> req
                    = new java.util.ArrayList<>(ft.req().entrySet());
                /// Descending count, ties by key.
                java.util.Collections.sort(req, (x, y) -> {
                    int cb = Integer.compare(y.getValue()[0], x.getValue()[0]);
                    return cb != 0 ? cb : x.getKey().compareTo(y.getKey());
                });
                /// [origin, addr, n].
                jw.name("req").beginArray();
                for (int i = 0; i < req.size() && i < TOP_REQ; i++) {
                    com.example.createtickcontroller.logistics.LogisticsFlows.ReqKey k = req.get(i).getKey();
                    jw.beginArray().value(k.origin());
                    if (k.addr() == null) jw.nullValue(); else jw.value(k.addr());
                    jw.value(req.get(i).getValue()[0]).endArray();
                }
                jw.endArray();
                pairs(jw, "rej", new java.util.ArrayList<>(ft.rej().entrySet()), TOP_REJ);
            }
            pairs(jw, "ground", new java.util.ArrayList<>(ground.entrySet()), TOP_GROUND);
            jw.endObject();
        } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        return sw.toString();
    }

    /// null sorts last.
    private static int cmpKey(String x, String y) {
        // Used so that ties sort the same way whatever order the map iterates in.
        return x == null ? y == null ? 0 : 1 : y == null ? -1 : x.compareTo(y);
    }

    private static void pairs(com.google.gson.stream.JsonWriter jw, String name,
            java.util.List<java.util.Map.Entry<String, int[]>> l, int max) throws java.io.IOException {
        // An empty list writes no key at all.
        if (l.isEmpty()) return;
        /// Descending count, ties by key: map iteration order must not reach the
        /// output.
        l.sort((a, b) -> { int c = Integer.compare(b.getValue()[0], a.getValue()[0]); return c != 0 ? c : cmpKey(a.getKey(), b.getKey()); });
        jw.name(name).beginArray();
        for (int i = 0; i < l.size() && i < max; i++) {
            java.util.Map.Entry<String, int[]> e = l.get(i);
            jw.beginArray();
            if (e.getKey() == null) jw.nullValue(); else jw.value(e.getKey());
            jw.value(e.getValue()[0]).endArray();
        }
        jw.endArray();
    }

    /// Builds one sample from the evaluated network.
    private static Sample sample(LogisticsEval.NetEval ev, long nowMs, long prevGt) {
        int chainPkgs = 0, queue = 0, looping = 0, ground = 0, sat = 0, backed = 0;
        int s1 = 0, s2 = 0, s3 = 0;
        for (LogisticsEval.NodeV n : ev.nodes) {
            // chainPkgs counts every chain, including foreign ones, while queue counts only
            // packagers with no foreign marker.
            if (n.raw instanceof LogisticsModel.ChainRaw c) { chainPkgs += c.looping() + c.travelling(); }
            else if (n.raw instanceof LogisticsModel.PackRaw p && n.foreign == null) queue += p.queue();
        }
        /// Looping: packages without a destination that have looped for over 600 ticks.
        for (LogisticsModel.PkgRaw p : ev.raw.packages()) {
            // PKGS_PENDING is empty, so pending packages count as zero looping.
            if (p.to() == Long.MIN_VALUE && p.loopTicks() > 600) looping++;
        }
        /// Ground not read yet: recorded as unknown (-1), not 0.
        if (ev.ground == LogisticsModel.GROUND_PENDING) ground = -1;
        else for (LogisticsModel.GroundRaw g : ev.ground) ground += g.n();
        /// Saturated packagers and backed-up ports come from the rule summary.
        int[] satC = ev.ruleSummary.get("packagerSaturated");
        int[] backC = ev.ruleSummary.get("portBackedUp");
        // Only index 1 of a rule summary entry is read. A missing rule counts as 0.
        sat = satC == null ? 0 : satC[1];
        backed = backC == null ? 0 : backC[1];
        for (LogisticsEval.IssueV i : ev.issues) {
            switch (i.sev) { case 1 -> s1++; case 2 -> s2++; case 3 -> s3++; default -> {} }
        }
        // Indices 0 to 3 hold delivered, rejected, busy and packed, and index 4 is 1 when partial.
        // Without data, all four counts are -1 and partial is false.
        int[] fl = LogisticsFlows.perMinute(ev.id(), ev.gameTime);
        return new Sample(nowMs, ev.gameTime, chainPkgs, looping, ground, queue, sat, backed,
            s1, s2, s3, LogisticsEncoder.sig2(ev.costUs),
            fl == null ? -1 : fl[0], fl == null ? -1 : fl[1], fl == null ? -1 : fl[2], fl == null ? -1 : fl[3],
            fl != null && fl[4] == 1,
            top(ev, prevGt));
    }

    // ---- publish --------------------------------------------------------

    private LogisticsPublicData.Encoded encode(String id, Ring r, long gameTime) {
        long v = ++seq;
        // The buffer is sized for about 600 characters per sample.
        java.io.StringWriter sw = new java.io.StringWriter(256 + r.samples.size() * 600);
        try (com.google.gson.stream.JsonWriter jw = new com.google.gson.stream.JsonWriter(sw)) {
            jw.setHtmlSafe(false);
            jw.setSerializeNulls(true);
            writeFrame(jw, id, gameTime, r.samples);
        } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        return LogisticsEncoder.encoded(sw.toString(), "h" + id + "-" + nonce + "-" + v, v);
    }

    /// Empty series for a network without samples.
    static LogisticsPublicData.Encoded empty(String id) {
        // Version 0 and a key without the nonce never match an encoded series, whose versions
        // start at 1.
        return LogisticsEncoder.encoded("{\"id\":\"" + id + "\",\"interval\":" + (INTERVAL_MS / 1000L)
            + ",\"max\":" + SAMPLES + ",\"gameTime\":0,\"samples\":[]}", "h" + id + "-0", 0L);
    }
}
