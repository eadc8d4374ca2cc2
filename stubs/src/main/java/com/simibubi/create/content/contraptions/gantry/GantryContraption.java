// Stand-in for Create GantryContraption: only what Utopia calls.
package com.simibubi.create.content.contraptions.gantry;

import com.simibubi.create.content.contraptions.Contraption;

/**
 * Adds no assemble of its own, unlike Create's, so assembly is the Contraption stub's.
 */
public class GantryContraption extends Contraption {
}
