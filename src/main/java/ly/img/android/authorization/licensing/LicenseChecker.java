/*
 * Decides whether a parsed License may be used by this app and reports the outcome as a
 * CheckLicenseResult. checkLicense first verifies an SHA256withRSA signature over the license text
 * with its signature member removed, using the embedded RSA public key. It then checks that the
 * platform is Android and that an app identifier equals the current package name. Each check
 * signals failure by throwing, and checkLicense turns the first exception into an invalid result
 * carrying its message, so a bad signature is reported before any plausibility problem.
 */
package ly.img.android.authorization.licensing;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import ly.img.android.LicenseInvalidException;
import ly.img.android.PESDK_STATIC_METHODS;

public final class LicenseChecker {
    private static final String ANDROID_PLATFORM = "android";
    /**
     * Base64 text of an X.509-encoded public key, decoded in getPublicKey; the embedded line
     * breaks are skipped by the Base64 decoder.
     */
    private static final String PUBLIC_KEY =
            "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEApyrjkkhdA7Si3lEBqQLD\n8akW" +
                    "nd7jMCy7PQ5oKky4VDjHMFDR9cISLloI+X1bh/MJp71mdMWpYUfGl3A/Y3Og\n03iKJMlrtcchDaSBI7" +
                    "oB7Dmr9sFfRdCKL4CbVPFQuGy4qj37dpESg61TCr7Poj50\nFf7b2idrnqB6uq5K4OrPYJy" +
                    "xa2QgI6VmSBJmp34xOC6YvTNK4iu2OsWsMtW2GkaR\n0qD9Ge74ya4O354peaZGdaVvh01wJ7lT0eL0a6" +
                    "I8G5JzsfGRIZuavmzWb+fArGTW\n0rONuD8jnXRwfsgmWAKIQgQgAeiIF9Y09H/zSSf5eb/NMKctOXcQ6" +
                    "qTUTBqW111x\nBrhl5Ztmxs0SMNgMqxVP+9+tzsdomx4HucvF6GEwhtbmAB8hboWs/OjmmpvHnTUs" +
                    "\nLkMcu37eCXidh0A+zEVIotmuO/LQS2rUz/1FbvWj5BFdn2Bp2QU2gCmoV+rak/sx" +
                    "\nDFmc1jZTLsyD1foBAZ6uI7KIvaZ1NRx2cYYzzpUxH1fvk2bb4mnrZWcU0fALRJ" +
                    "YP\n1OLkVMMmsb0SOkNHUkwUzWMzhGpnkX8E4qvSMnqQCuluqQ3e5+f+xp4gf58E" +
                    "hvV0\n2nqyQ+aSzxZsWDGlkUZG9GxRBAYPDkqQ7JGU/vWdjXu+FzsK3GbgjZTgKW" +
                    "SKvU3g\nOIpYWB/GJLdzcHYyuOGxGF8CAwEAAQ==";

    private static final String SIGNING_ALGORITHM = "RSA";
    private static final String SIGNING_DIGEST = "SHA256withRSA";

    public class CheckLicenseResult {
        private static final String SIGNATURE_INVALID_MASSAGE = "Signature of given license was" +
                " invalid.";

        /**
         * Only ever set to true or false by checkLicense, so unboxing it in isLicenseValid never
         * meets null.
         */
        Boolean licenseValid;
        /**
         * Null when the license is valid; otherwise the message of the check that failed.
         */
        String invalidationReason;

        CheckLicenseResult(Boolean valid, String invalidationReason, String apiToken) {
            this.licenseValid = valid;
            this.invalidationReason = invalidationReason;
        }

        public boolean isLicenseValid() {
            return licenseValid;
        }

        public String getInvalidationReason() {
            return invalidationReason;
        }
    }

    /**
     * Performs the signature and plausibility check for a given license.
     *
     * <p>Checks if the license was created for the current app and if signature of the license is
     * valid.</p>
     *
     * @param license the license to be checked.
     */
    public CheckLicenseResult checkLicense(License license) {
        // Signature first: plausibility data is only worth reading once the content is known to
        // match the signature.
        try {
            verifyLicense(license);
            checkPlausibility(license);

            return new CheckLicenseResult(true, null, license.getApiToken());
        } catch (LicenseInvalidException e) {
            // Carries the message of whichever check threw, for example "The given license does
            // not cover the current app."
            return new CheckLicenseResult(false, e.getMessage(), null);
        } catch (SignatureException e) {
            // Signature.verify throws this when the decoded bytes cannot be processed as a
            // signature at all, as opposed to simply not matching; both end invalid, but with
            // different reasons.
            return new CheckLicenseResult(
                    false, CheckLicenseResult.SIGNATURE_INVALID_MASSAGE, null);
        }
    }

    private void verifyLicense(License license) throws SignatureException, LicenseInvalidException {
        PublicKey publicKey = getPublicKey();
        final String signatureString = license.getSignature();
        byte[] signature = Base64.decode(signatureString, Base64.DEFAULT);
        final String licenseString = license.getLicenseStringWithoutSignature();
        // These bytes must equal what was signed: the license text with the signature member cut
        // out, in the platform default charset. Any other change to the file's text, even
        // whitespace, alters them and fails verification.
        byte[] message = licenseString.getBytes();

        // verify signature
        boolean signatureMatchesContent = false;
        try {
            Signature sig = Signature.getInstance(SIGNING_DIGEST);
            sig.initVerify(publicKey);
            sig.update(message);
            signatureMatchesContent = sig.verify(signature);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        if (!signatureMatchesContent) {
            throw new LicenseInvalidException(
                    "The license signature does not match its content.");
        }

    }

    private void checkPlausibility(License license) throws LicenseInvalidException {
        // checking platform of given license
        if (!license.getPlatform().equalsIgnoreCase(ANDROID_PLATFORM)) {
            throw new LicenseInvalidException(
                    "The given license does not cover the Android platform.");
        }

        // checking app identifiers
        boolean someIdentifierMatches = false;
        String pacakgeName = PESDK_STATIC_METHODS.getPackageName();
        // Example: identifiers ["com.example.lite", "Com.Example.App"] with package
        // "com.example.app" match on the second entry and the loop stops; an empty array never
        // matches.
        for (String identifier : license.getAppIdentifiers()) {
            if (pacakgeName.equalsIgnoreCase(identifier)) {
                someIdentifierMatches = true;
                break;
            }
        }

        if (!someIdentifierMatches) {
            throw new LicenseInvalidException(
                    "The given license does not cover the current app.");
        }
    }

    private PublicKey getPublicKey() {
        try {
            byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);

            KeyFactory keyFactory = KeyFactory.getInstance(SIGNING_ALGORITHM);
            // X509EncodedKeySpec expects the DER SubjectPublicKeyInfo form that the decoded key
            // bytes hold.
            EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(keyBytes);

            return keyFactory.generatePublic(publicKeySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return null;
    }
}
