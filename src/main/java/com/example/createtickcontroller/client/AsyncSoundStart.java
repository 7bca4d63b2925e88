package com.example.createtickcontroller.client;

import com.example.createtickcontroller.mixin.client.AsyncSoundChannelAccessAccessor;
import com.example.createtickcontroller.mixin.client.AsyncSoundChannelHandleAccessor;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.client.sounds.ChannelAccess;

import org.slf4j.Logger;

/**
 * Starts a sound channel asynchronously: the handle is returned at once and the channel is acquired
 * on the sound executor, which then either attaches it to the handle or marks the handle stopped.
 */
public final class AsyncSoundStart {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Counts requests queued on the executor that have not started running yet.
     */
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static boolean errorLogged;

    private AsyncSoundStart() {}

    /** Null when the pending limit is reached or the request cannot be queued. */
    public static ChannelAccess.ChannelHandle start(final ChannelAccess access, final Library.Pool pool,
                                                    final Consumer<ChannelAccess.ChannelHandle> onFailed) {
        int max = ClientTickSwitches.asyncSoundMaxPending;
        // A limit of zero or less means no limit.
        if (max > 0 && PENDING.get() >= max) return null;

        final AsyncSoundChannelAccessAccessor internals = (AsyncSoundChannelAccessAccessor) access;
        final Library library = internals.ctc$getLibrary();
        final Set<ChannelAccess.ChannelHandle> channels = internals.ctc$getChannels();
        // The handle starts without a channel. acquire either attaches one later or marks the
        // handle stopped.
        final ChannelAccess.ChannelHandle handle = access.new ChannelHandle(null);

        // This is incremented before queuing, so a task that runs at once cannot decrement first
        // and drive the count below zero.
        PENDING.incrementAndGet();
        try {
            internals.ctc$getExecutor().execute(() -> acquire(library, channels, pool, handle, onFailed));
        } catch (final RuntimeException e) {
            // The task was never queued, so its count is undone here.
            PENDING.decrementAndGet();
            logOnce(e);
            return null;
        }
        return handle;
    }

    private static void acquire(final Library library, final Set<ChannelAccess.ChannelHandle> channels,
                                final Library.Pool pool, final ChannelAccess.ChannelHandle handle,
                                final Consumer<ChannelAccess.ChannelHandle> onFailed) {
        // The count drops when the task starts, not when it finishes, so it measures only waiting
        // requests.
        PENDING.decrementAndGet();
        Channel channel = null;
        try {
            channel = library.acquireChannel(pool);
        } finally {
            // This runs in finally, so a throwing acquireChannel still leaves the handle stopped
            // and reported before the exception propagates.
            if (channel != null) {
                ((AsyncSoundChannelHandleAccessor) handle).ctc$setChannel(channel);
                channels.add(handle);
            } else {
                // No channel (or acquisition threw): the handle is stopped and reported as failed.
                ((AsyncSoundChannelHandleAccessor) handle).ctc$setStopped(true);
                onFailed.accept(handle);
            }
        }
    }

    /** A backlog from a previous engine must not count against the new one. */
    public static void reset() {
        PENDING.set(0);
    }

    public static int pending() {
        return PENDING.get();
    }

    private static void logOnce(final Throwable t) {
        // Only the first queuing failure is logged.
        if (errorLogged) return;
        errorLogged = true;
        LOGGER.warn("[CTC] asyncSoundStart: could not queue a channel request, using the vanilla path", t);
    }
}
