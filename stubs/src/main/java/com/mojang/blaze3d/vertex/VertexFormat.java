// Stand-in for Mojang VertexFormat: only what Utopia calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode { QUADS }
}
