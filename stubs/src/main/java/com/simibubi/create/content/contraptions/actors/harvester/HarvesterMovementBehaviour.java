// Stand-in for Create HarvesterMovementBehaviour: only what Utopia calls.
package com.simibubi.create.content.contraptions.actors.harvester;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;

/** Actors that harvest crops they pass over. */
public class HarvesterMovementBehaviour implements MovementBehaviour {
}
