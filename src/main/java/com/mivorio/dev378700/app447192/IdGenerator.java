package com.mivorio.dev378700.app447192;

/**
 * Request codes for PendingIntents, a new one on each call.
 */
public final class IdGenerator {

    private static int lastId = 0;

    private IdGenerator() {
    }

    public static int next() {

        return ++lastId;
    }
}
