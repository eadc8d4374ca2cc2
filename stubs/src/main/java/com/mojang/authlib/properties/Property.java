// Stand-in for Authlib Property: only what Utopia calls.
package com.mojang.authlib.properties;

/** A named, optionally signed profile value (e.g. the base64 "textures"). */
public record Property(String name, String value, String signature) {
    public String getValue() { return value; }
    public String getSignature() { return signature; }
}
