// Stand-in for Create BlockBreakingMovementBehaviour: only what Utopia calls.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;

/** Actors that break the blocks they move into (drills, saws). */
public class BlockBreakingMovementBehaviour implements MovementBehaviour {
}
