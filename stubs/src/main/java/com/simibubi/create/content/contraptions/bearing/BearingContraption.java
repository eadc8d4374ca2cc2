// Stand-in for Create BearingContraption: only what Utopia calls.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.Contraption;

/**
 * Adds no assemble of its own, unlike Create's, so assembly is the Contraption stub's.
 */
public class BearingContraption extends Contraption {
}
