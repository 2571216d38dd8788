/*
 * Tests how License parses license JSON text: it reads each field, refuses text that lacks a
 * required key, and rebuilds the signed text by cutting a signature member only when that member
 * is last.
 */
package ly.img.android.authorization.licensing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ly.img.android.LicenseInvalidException;
import ly.img.android.authorization.licensing.License.EditorAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * The closing brace is left off so each test appends its own signature and ending; "Crop"
     * shows that an action name that does not match exactly becomes null.
     */
    static final String CONTENT = "{\"owner\":\"Jane Doe\",\"domains\":[\"a.example\",\"b.example\"],"
            + "\"app_identifiers\":[\"com.example.one\",\"com.example.two\"],\"platform\":\"android\","
            + "\"api_token\":\"token-1\",\"available_actions\":[\"crop\",\"Crop\",\"magic\"]";

    @Test
    public void parsesEachValueOfALicenseText() throws LicenseInvalidException {
        License license = new License(CONTENT + ",\"signature\":\"abc\\ndef\"}");

        assertEquals("Jane Doe", license.getOwner());
        assertArrayEquals(new String[]{"a.example", "b.example"}, license.getDomains());
        assertArrayEquals(new String[]{"com.example.one", "com.example.two"},
                license.getAppIdentifiers());
        assertEquals("android", license.getPlatform());
        assertEquals("token-1", license.getApiToken());
        assertArrayEquals(new EditorAction[]{EditorAction.CROP, null, EditorAction.MAGIC},
                license.getAvailableActions());
        // The newline decoded from the JSON escape is removed from the signature.
        assertEquals("abcdef", license.getSignature());
        // The signed text is the input with the trailing signature member and its comma removed.
        assertEquals(CONTENT + "}", license.getLicenseStringWithoutSignature());
    }

    @Test
    public void refusesATextThatLacksARequiredKey() {
        try {
            // Renaming platform to os leaves that required key missing.
            new License(CONTENT.replace("\"platform\"", "\"os\"") + ",\"signature\":\"abc\"}");
            fail();
        } catch (LicenseInvalidException e) {
            assertEquals("The license file could not be parsed.", e.getMessage());
        }
    }

    @Test
    public void removesOnlyATrailingSignatureMember() throws LicenseInvalidException {
        // Text after the closing brace, here a newline, stays in the result.
        assertEquals(CONTENT + "}\n",
                new License(CONTENT + ",\"signature\":\"abc\"}\n").getLicenseStringWithoutSignature());
        // When the signature is not the last member, nothing is cut and an empty string is
        // returned instead.
        assertEquals("", new License("{\"signature\":\"abc\"," + CONTENT.substring(1) + "}")
                .getLicenseStringWithoutSignature());
    }
}
