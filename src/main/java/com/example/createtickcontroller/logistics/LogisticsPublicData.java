/*
 * Answers the web threads' logistics requests from documents the encoder thread has already built;
 * nothing is encoded on the caller's thread. Every request first records its view in LogisticsView
 * and wakes LogisticsEncoder, and that is what keeps extraction and encoding alive. Network
 * requests may then block for up to AWAIT_MS waiting for a document that is not built yet. Until
 * real data exists, fixed pending documents with their own ETags are served instead.
 */
package com.example.createtickcontroller.logistics;

import com.example.createtickcontroller.config.TickControllerConfig;

import java.nio.charset.StandardCharsets;

/**
 * What the public logistics API serves, pre-encoded by the encoder thread. Called from the web
 * threads; each network poll records a page view, which keeps the extraction and encoding running.
 */
public final class LogisticsPublicData {
    private LogisticsPublicData() {}

    /** A ready-to-send document: raw JSON, its gzip form (or null), a quoted ETag, and its version. */
    public record Encoded(byte[] json, byte[] gzip, String etag, long version) {}

    /** How long a network request waits for its first document or an expanded wall. */
    static final long AWAIT_MS = 1_000L;

    /**
     * Version 0 and a fixed ETag let clients cache this placeholder until the first real directory
     * replaces it.
     */
    private static final Encoded PENDING_DIRECTORY =
            plain("{\"v\":0,\"gameTime\":0,\"pending\":true,\"networks\":[]}", "\"dpending\"");

    public static boolean enabled() {
        // The view is off when the config disables it or when LogisticsView has marked itself
        // broken after repeated failures.
        return TickControllerConfig.logisticsViewEnabled && !LogisticsView.broken;
    }

    /** The network directory; a {@code "pending":true} document until the first one is encoded. */
    public static Encoded networks() {
        LogisticsView.page(System.currentTimeMillis());
        LogisticsEncoder.wake();
        Encoded d = LogisticsEncoder.directory;
        return d != null ? d : PENDING_DIRECTORY;
    }

    /**
     * Network {@code id}: full ({@code since < 0}), empty (client current), delta since its version,
     * or the expanded gauge wall it asked for. Null when the id is unknown.
     */
    public static Encoded network(String id, long since, String expand, String client) {
        long nowMs = System.currentTimeMillis();
        LogisticsEncoder.NetEncoded ne = LogisticsEncoder.DOCS.get(id);
        // Before the first full pass nothing is known yet, so the id is not refused.
        if (ne == null && !LogisticsView.knownIds.contains(id) && LogisticsView.world != null) return null;
        LogisticsView.viewed(id, client, expand, nowMs);
        LogisticsEncoder.wake();
        if (ne == null) {
            // With no document yet, this blocks for up to a second waiting for the first one; the
            // result may still be null.
            ne = LogisticsEncoder.await(id, null, AWAIT_MS);
        } else if (expand != null && ne.walls().contains(expand) && !ne.expanded().containsKey(expand)) {
            // For a known wall that is not expanded yet, this waits up to a second for the
            // expanded form.
            ne = LogisticsEncoder.await(id, expand, AWAIT_MS);
        }
        if (ne == null) {
            // The p prefix keeps the ETags of pending network placeholders apart from the pending
            // directory's ETag.
            return plain("{\"id\":\"" + id + "\",\"v\":0,\"full\":true,\"pending\":true,\"gameTime\":0}",
                    "\"p" + id + "\"");
        }
        if (expand != null) {
            Encoded x = ne.expanded().get(expand);
            // If the expanded form is still missing, the ordinary document is served instead.
            if (x != null) return x;
        }
        if (since == ne.version()) return ne.empty();
        // With version 12, since 12 gets the empty document, since 9 gets the delta from 9, and
        // since -1 gets the full document.
        return since >= 0 ? ne.delta(since) : ne.full();
    }

    /** {@code X-CTC-View}: {@code detailed}, {@code queued} (known, not encoded yet) or {@code unknown}. */
    public static String viewHeader(String id) {
        if (LogisticsView.detailed.contains(id) && LogisticsEncoder.DOCS.containsKey(id)) return "detailed";
        // Before the first world is published every id reports queued, which matches network
        // accepting unknown ids in that phase.
        return known(id) || LogisticsView.world == null ? "queued" : "unknown";
    }

    /** Flow events after {@code cursor}; pending while the network is not encoded in detail yet. */
    public static Encoded flows(String id, long cursor, String client) {
        if (!known(id)) return null;
        // A known id that is not encoded yet gets a pending answer built around the caller's
        // cursor.
        if (!LogisticsEncoder.DOCS.containsKey(id)) return LogisticsFlows.pending(cursor);
        return LogisticsFlows.read(id, cursor, LogisticsView.viewing(id, client, System.currentTimeMillis()));
    }

    /** The sampled history of network {@code id}; an empty series before the first sample. */
    public static Encoded history(String id, String client) {
        if (!known(id)) return null;
        Encoded h = LogisticsHistory.PUBLISHED.get(id);
        // A known id without a published history gets an empty series rather than null.
        return h != null ? h : LogisticsHistory.empty(id);
    }

    private static boolean known(String id) {
        return LogisticsEncoder.DOCS.containsKey(id) || LogisticsView.knownIds.contains(id);
    }

    private static Encoded plain(String json, String etag) {
        return new Encoded(json.getBytes(StandardCharsets.UTF_8), null, etag, 0L);
    }
}
