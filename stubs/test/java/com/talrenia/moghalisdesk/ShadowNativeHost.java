/*
 * Keeps each session's state in a static map keyed by id and created on first use; the native-side
 * calls read and clear what the peer-side methods set, so each keyframe or bitrate request is
 * reported once and each input line is taken once.
 */
package com.talrenia.moghalisdesk;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core mdesk_bridge (not to be had here), as a Robolectric shadow of
 * NativeHost: it keeps each session's state, and its static methods below the native ones play
 * the remote peer's side. Static state: reset() it before each test.
 */
@Implements(NativeHost.class)
public final class ShadowNativeHost {
    public static final class Session {
        public volatile List<Object> configuration;
        public final List<byte[]> frames = new ArrayList<>();
        public final List<Boolean> keyframes = new ArrayList<>();
        final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        volatile boolean keyframeWanted;
        volatile int bitrate;
        volatile boolean ended;
    }

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    public static Session session(String id) {
        return SESSIONS.computeIfAbsent(id, key -> new Session());
    }

    public static void reset() {
        SESSIONS.clear();
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public static void configure(String id, int width, int height, int screenWidth, int screenHeight, int bitrate, String mime) {
        session(id).configuration = Arrays.asList(width, height, screenWidth, screenHeight, bitrate, mime);
    }

    @Implementation
    public static void end(String id) {
        session(id).ended = true;
    }

    @Implementation
    public static boolean isActive(String id) {
        return !session(id).ended;
    }

    @Implementation
    public static boolean keyframeWanted(String id) {
        Session session = session(id);
        boolean wanted = session.keyframeWanted;
        session.keyframeWanted = false;
        return wanted;
    }

    @Implementation
    public static String nextInput(String id, int timeoutMs) {
        try {
            return session(id).input.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Implementation
    public static void pushFrame(String id, ByteBuffer buffer, int offset, int size, boolean keyframe, long delayUs) {
        byte[] bytes = new byte[size];
        ByteBuffer view = buffer.duplicate();
        view.clear();
        view.position(offset);
        view.get(bytes);
        Session session = session(id);
        synchronized (session) {
            session.frames.add(bytes);
            session.keyframes.add(keyframe);
        }
    }

    @Implementation
    public static int takeBitrate(String id) {
        Session session = session(id);
        int bitrate = session.bitrate;
        session.bitrate = 0;
        return bitrate;
    }

    // The peer's side.

    public static void sendInput(String id, String line) {
        session(id).input.add(line);
    }

    public static void requestKeyframe(String id) {
        session(id).keyframeWanted = true;
    }

    public static void requestBitrate(String id, int bitrate) {
        session(id).bitrate = bitrate;
    }

    public static void hangUp(String id) {
        end(id);
    }
}
