/*
 * Immutable pairing of a world tick with a price.
 */
package kr.zallenex.core.market;

public record PricePoint(long worldTick, long price) {}
