// Stand-in for Mojang DefaultVertexFormat: only what Utopia calls.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}
    /** Position and colour. */
    public static final VertexFormat f_85815_ = new VertexFormat();
}
