package ly.img.android.authorization.licensing;

import android.support.annotation.NonNull;

import ly.img.android.LicenseInvalidException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class holds the data of a license to check its authorization to be used in the current app.
 */
public class License {
    private static final String ATTRIBUTE_NAME_OWNER = "owner";
    private static final String ATTRIBUTE_NAME_DOMAINS = "domains";
    private static final String ATTRIBUTE_NAME_APP_IDENTIFIERS = "app_identifiers";
    private static final String ATTRIBUTE_NAME_APP_PLATFORM = "platform";
    private static final String ATTRIBUTE_NAME_APP_API_TOKEN = "api_token";
    private static final String ATTRIBUTE_NAME_APP_AVAILABLE_ACTIONS = "available_actions";
    private static final String ATTRIBUTE_NAME_SIGNATURE = "signature";

    private static final String QUOTE = "\"";

    /**
     * Actions a license can unlock. Each is read from one lower-case name in the
     * "available_actions" array.
     */
    public enum EditorAction {
        CROP,
        ORIENTATION,
        TRANSFORM,
        FILTER,
        ADJUST,
        TEXT,
        STICKER,
        BRUSH,
        FOCUS,
        FRAME,
        MAGIC;

        /**
         * Only the exact lower-case name matches, so "Crop" or " crop" is not recognized.
         */
        public static EditorAction parse(String name) {
            switch (name) {
                case "crop":
                    return CROP;
                case "orientation":
                    return ORIENTATION;
                case "transform":
                    return TRANSFORM;
                case "filter":
                    return FILTER;
                case "adjust":
                    return ADJUST;
                case "text":
                    return TEXT;
                case "sticker":
                    return STICKER;
                case "brush":
                    return BRUSH;
                case "focus":
                    return FOCUS;
                case "frame":
                    return FRAME;
                case "magic":
                    return MAGIC;
            }

            // An unknown name yields null rather than an error, so the actions array can hold null
            // entries.
            return null;
        }
    }

    private String licenseStringWithoutSignature;
    private String owner;
    private String signature;
    private String[] appIdentifiers;
    private String platform;
    private String[] domains;
    private String apiToken;
    private EditorAction[] availableActions;

    /**
     * Parses the license data from the given string.
     *
     * @param jsonString The string contained in the license file.
     * @throws LicenseInvalidException Exception is thrown, if parsing of the string into a license file failed.
     */
    public License(@NonNull String jsonString) throws LicenseInvalidException {
        super();

        try {
            // Taken from the raw text before parsing, because the signature covers the exact
            // characters of the file. A reparsed JSONObject would not keep their key order or
            // spacing.
            licenseStringWithoutSignature = jsonStringWithoutSignature(jsonString);

            // Any missing key or wrong type below throws JSONException, which becomes a
            // LicenseInvalidException at the end.
            JSONObject licenseObject = new JSONObject(jsonString);

            // "domains" string array
            JSONArray domainArray = licenseObject.getJSONArray(ATTRIBUTE_NAME_DOMAINS);
            domains = new String[domainArray.length()];
            for (int i = 0; i < domains.length; i++) {
                domains[i] = domainArray.getString(i);
            }

            // "owner" string
            owner = licenseObject.getString(ATTRIBUTE_NAME_OWNER);

            // "signature" string, without newlines
            signature = normalizedSignature(
                    licenseObject.getString(ATTRIBUTE_NAME_SIGNATURE));

            // "app_identifiers" string array
            JSONArray appIdentifierJSONArray = licenseObject.getJSONArray(ATTRIBUTE_NAME_APP_IDENTIFIERS);
            appIdentifiers = new String[appIdentifierJSONArray.length()];
            for (int i = 0; i < appIdentifierJSONArray.length(); i++) {
                appIdentifiers[i] = appIdentifierJSONArray.getString(i);
            }

            // "platform" string
            platform = licenseObject.getString(ATTRIBUTE_NAME_APP_PLATFORM);

            // "api_token" string
            apiToken = licenseObject.getString(ATTRIBUTE_NAME_APP_API_TOKEN);

            // "available_actions" string array
            JSONArray availableActions = licenseObject.getJSONArray(ATTRIBUTE_NAME_APP_AVAILABLE_ACTIONS);
            this.availableActions = new EditorAction[availableActions.length()];
            for (int i = 0; i < availableActions.length(); i++) {
                // Keeps each index aligned with the JSON array, with null at any unrecognized
                // name.
                this.availableActions[i] = EditorAction.parse(availableActions.getString(i));
            }

        } catch (JSONException e) {
            throw new LicenseInvalidException("The license file could not be parsed.", e);
        }
    }

    /**
     * Strips the line breaks that may wrap the signature text in the license file.
     */
    private String normalizedSignature(@NonNull String signature) {
        return signature.replace("\n", "").replace("\r", "");
    }

    /**
     * Removes the trailing "signature" member so the rest of the text can be checked against it.
     * For {"a":1,"signature":"xx"} the key starts at 7, deletion begins at 6 (the comma) and stops
     * before the final brace, giving {"a":1}.
     */
    private String jsonStringWithoutSignature(@NonNull String jsonString) {
        // The last occurrence is used because the member must be the final one in the object.
        int signatureBeginIndex = jsonString.lastIndexOf(QUOTE + ATTRIBUTE_NAME_SIGNATURE + QUOTE);
        // At index 0 there would be no opening brace before the key.
        if (signatureBeginIndex > 0 && isTrailingSignatureMember(jsonString, signatureBeginIndex)) {
            // Steps back one character so the separator just before the key is removed too.
            signatureBeginIndex--;
            // Deletion stops before this index, the closing brace, so it and any whitespace after
            // it are kept.
            int signatureEndIndex = jsonString.lastIndexOf('}');

            StringBuilder stringBuilder = new StringBuilder(jsonString);
            stringBuilder.delete(signatureBeginIndex, signatureEndIndex);
            String reducedString = stringBuilder.toString();

            return reducedString;
        }

        // When the signature is not the final member the result is empty, and verification then
        // runs over no bytes.
        return "";
    }

    /**
     * True only if the text from beginIndex holds exactly the "signature" key, a colon, a string
     * value and the closing brace, with nothing after it but whitespace.
     */
    private boolean isTrailingSignatureMember(@NonNull String jsonString, int beginIndex) {
        try {
            JSONTokener tokener = new JSONTokener(jsonString.substring(beginIndex));
            if (!ATTRIBUTE_NAME_SIGNATURE.equals(tokener.nextValue())) {
                return false;
            }
            if (tokener.nextClean() != ':') {
                return false;
            }
            if (!(tokener.nextValue() instanceof String)) {
                return false;
            }
            if (tokener.nextClean() != '}') {
                return false;
            }
            // nextClean returns 0 once the input is used up, so any content after the brace fails
            // the check.
            return tokener.nextClean() == 0;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Returns the domains covered by the license.
     *
     * @return An array containing the covered domains.
     */
    public final String[] getDomains() {
        return domains;
    }

    /**
     * A string representing the whole license without the signature part.
     *
     * @return The license string reduced by the signature.
     */
    public final String getLicenseStringWithoutSignature() {
        return licenseStringWithoutSignature;
    }

    /**
     * Returns the name of the developer, to whom the license is registered.
     *
     * @return A string containing the name of the license holder.
     */
    public final String getOwner() {
        return owner;
    }

    /**
     * The signature of the license as string.
     *
     * @return The signature string.
     */
    public final String getSignature() {
        return signature;
    }

    /**
     * Returns a string array of all app identifiers registered for the license.
     *
     * @return The identifiers as array.
     */
    public final String[] getAppIdentifiers() {
        return appIdentifiers;
    }

    /**
     * The platform the license is valid for.
     *
     * @return The platform identifier as string.
     */
    public final String getPlatform() {
        return platform;
    }

    /**
     * Returns the API token of the license file.
     *
     * @return The API token.
     */
    public final String getApiToken() {
        return apiToken;
    }

    /**
     * Returns the editor actions available to the customer.
     *
     * @return The available actions as enum values.
     */
    public final EditorAction[] getAvailableActions() {
        return availableActions;
    }
}
