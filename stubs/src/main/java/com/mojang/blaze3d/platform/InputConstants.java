// Stand-in for the host class com.mojang.blaze3d.platform.InputConstants: not rebuilt; only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    // Keys are SDL scancodes.
    public static final int KEY_ESCAPE = 41;

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }

    public static enum Type {
        KEYBOARD, MOUSE;

        // One Key per code, so keys compare by identity as in the game.
        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }
}
