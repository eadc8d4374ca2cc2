// Stand-in for Forge OnlyIn: only what Utopia calls.
package net.minecraftforge.api.distmarker;

import java.lang.annotation.*;

/** A marker only: the stand-in runs both sides in one JVM, so nothing is stripped. */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR, ElementType.PACKAGE})
public @interface OnlyIn {
    Dist value();
}
