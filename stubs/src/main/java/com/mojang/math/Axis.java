// Stand-in for Mojang Axis: only what Utopia calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis giving quaternions for angles in degrees. */
@FunctionalInterface
public interface Axis {
    Axis f_252529_ = deg -> new Quaternionf().rotationX((float) Math.toRadians(deg));
    Axis f_252436_ = deg -> new Quaternionf().rotationY((float) Math.toRadians(deg));

    Quaternionf m_252977_(float degrees);
}
