package kr.zallenex.core.player;

/**
 * A skin: its texture {@code value} and the {@code signature} that authenticates it.
 */
public record Skin(String value, String signature) {
}
