// Stand-in for Create PulleyContraption: only what Utopia calls.
package com.simibubi.create.content.contraptions.pulley;

import com.simibubi.create.content.contraptions.Contraption;

/**
 * Adds no assemble of its own, unlike Create's, so assembly is the Contraption stub's.
 */
public class PulleyContraption extends Contraption {
}
