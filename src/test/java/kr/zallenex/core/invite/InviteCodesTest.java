/*
 * Checks that a generated code is shown as two dash-joined groups of four capitals or digits. The
 * same code typed in lower case with surrounding spaces must normalize to the same hash as the
 * stored one.
 */
package kr.zallenex.core.invite;

import static org.junit.jupiter.api.Assertions.*;

import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class InviteCodesTest {
    @Test
    void typedDisplayFormMatchesStoredHash() {
        String code = InviteCodes.generate(new SecureRandom());
        String shown = InviteCodes.display(code);
        assertTrue(shown.matches("[A-Z0-9]{4}-[A-Z0-9]{4}"), shown);
        String typed = " " + shown.toLowerCase() + " ";
        assertEquals(InviteCodes.hash(InviteCodes.normalize(code)),
                InviteCodes.hash(InviteCodes.normalize(typed)));
    }
}
