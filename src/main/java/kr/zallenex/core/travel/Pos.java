/*
 * Immutable value for a saved location: dimension name, x/y/z coordinates and yaw/pitch angles.
 */
package kr.zallenex.core.travel;

public record Pos(String dim, double x, double y, double z, float yaw, float pitch) {}
