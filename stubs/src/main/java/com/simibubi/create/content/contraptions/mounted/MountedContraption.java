// Stand-in for Create MountedContraption: only what Utopia calls.
package com.simibubi.create.content.contraptions.mounted;

import com.simibubi.create.content.contraptions.Contraption;

/**
 * Adds no assemble of its own, unlike Create's, so assembly is the Contraption stub's.
 */
public class MountedContraption extends Contraption {
}
