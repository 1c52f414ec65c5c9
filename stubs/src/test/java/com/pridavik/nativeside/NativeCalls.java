/*
 * Stand-in for the game's native side: the shadows beside this file receive every native callback
 * of AppUtils, GBActivity and GBSpeaker, print each call and keep it here, in order, for tests to
 * read. A byte array is kept as its length, e.g. onMicData(byte[1280]).
 */
package com.pridavik.nativeside;

import java.util.ArrayList;
import java.util.List;

public final class NativeCalls {
    private static final List<String> CALLS = new ArrayList<>();

    private NativeCalls() {
    }

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ");
            call.append(args[i] instanceof byte[] ? "byte[" + ((byte[]) args[i]).length + "]" : args[i]);
        }
        String text = call.append(')').toString();
        System.out.println("native " + text);
        synchronized (CALLS) {
            CALLS.add(text);
        }
    }

    public static List<String> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    public static void clear() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }
}
