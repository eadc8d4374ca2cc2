// Stand-in for Create PistonContraption: only what Utopia calls.
package com.simibubi.create.content.contraptions.piston;

import com.simibubi.create.content.contraptions.Contraption;

/**
 * Adds no assemble of its own, unlike Create's, so assembly is the Contraption stub's.
 */
public class PistonContraption extends Contraption {
}
