/*
 * A captured raw frame, its time in milliseconds, and whether it was in a bundle.
 */
package dev.frameback.record;

public record Frame(long timeMs, byte[] bytes, boolean inBundle) {
}
