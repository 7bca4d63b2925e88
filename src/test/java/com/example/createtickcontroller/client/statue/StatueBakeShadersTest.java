/*
 * Checks patch, which declares a CtcOffset uniform beside the Position input and adds it at the
 * one use in main. Whenever the rewrite could miss a use, it returns null instead.
 */
package com.example.createtickcontroller.client.statue;

import static com.example.createtickcontroller.client.statue.StatueBakeShaders.patch;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StatueBakeShadersTest {
    @Test
    void offsetsPositionOnlyWhenSafe() {
        assertEquals("in vec3 Position; uniform vec3 CtcOffset;\nvoid main(){gl_Position=M*vec4((Position + CtcOffset),1.0);}",
                patch("in vec3 Position;\nvoid main(){gl_Position=M*vec4(Position,1.0);}"));
        // Null when Position is reached through a macro, declared twice, used before its
        // declaration, or never used in main.
        assertNull(patch("#define P Position\nin vec3 Position;\nvoid main(){P;}"));
        assertNull(patch("in vec3 Position;\nin vec3 Position;\nvoid main(){Position;}"));
        assertNull(patch("vec3 p = Position;\nin vec3 Position;\nvoid main(){}"));
        assertNull(patch("in vec3 Position;\nvoid main(){}"));
    }
}
