// Stand-in for Create CarriageContraption: only what Utopia calls.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.Contraption;

/**
 * Adds no assemble of its own, unlike Create's, so assembly is the Contraption stub's.
 */
public class CarriageContraption extends Contraption {
}
