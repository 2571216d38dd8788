/*
 * Checks that the license checker rejects a well-formed license whose signature was not produced
 * by the matching private key, and that it reports the mismatch reason.
 */
package ly.img.android.authorization.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Base64;

import ly.img.android.LicenseInvalidException;
import ly.img.android.PESDK_STATIC_METHODS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    @Test
    public void refusesASignatureThatTheKeyDoesNotVerify() throws LicenseInvalidException {
        // Stores the Robolectric application so the static package-name lookup has a context.
        PESDK_STATIC_METHODS.init(RuntimeEnvironment.getApplication());
        // As long as the 4096-bit key's modulus, so no security provider throws on its length,
        // but not made by the private key, so verification refuses it.
        byte[] signature = new byte[512];
        // A nonzero last byte keeps the signature from being all zeros.
        signature[511] = 1;
        License license = new License(LicenseTest.CONTENT + ",\"signature\":\""
                + Base64.getEncoder().encodeToString(signature) + "\"}");

        // The mismatch comes back in the result rather than as a thrown exception.
        LicenseChecker.CheckLicenseResult result = new LicenseChecker().checkLicense(license);

        assertFalse(result.isLicenseValid());
        assertEquals("The license signature does not match its content.",
                result.getInvalidationReason());
    }
}
