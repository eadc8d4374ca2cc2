/*
 * Selected sector: its cursor, clipped rect, and odd-sized chunky rectangle.
 */
package kr.zallenex.core.pregen;

public record PregenSector(PregenCursor cursor, ChunkRect rect, ChunkRect chunky) {}
