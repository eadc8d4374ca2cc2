// Stand-in for Create ElevatorContraption: only what Utopia calls.
package com.simibubi.create.content.contraptions.elevator;

import com.simibubi.create.content.contraptions.Contraption;

/**
 * Adds no assemble of its own, unlike Create's, so assembly is the Contraption stub's.
 */
public class ElevatorContraption extends Contraption {
}
