/*
 * Reads SMS numbers, prices, message text and a WAP link from the MIDlet's application properties,
 * keeping the built-in defaults wherever a property is absent.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

import phone.Midlet;

public final class SmsConfig {
    private static String wapLinkKey = "WAP-Link";
    private static String smsNumberKey = "SMS-Number";
    private static String smsContentKey = "SMS-Content";
    private static String smsPriceKey = "SMS-Price";
    public static String[] smsNumbers = new String[]{"1001", "1002", "1003"};
    private static String smsPort = "0";
    public static String smsContent = "SMS_CONTENT_PLACEHOLDER";
    public static String[] smsPrices = new String[]{"$2.99", "$1,99", "$0.99"};

    public static void loadAppProperties() {
        String val;
        // These first three lookups let a Property-<key> entry rename the key used for numbers,
        // content and prices, so they must run before the value reads below; e.g.
        // Property-SMS-Number set to X makes the numbers come from X, X2 and X3.
        if ((val = ((MIDlet) Midlet.instance).getAppProperty(new StringBuffer().append("Property-").append(smsNumberKey).toString())) != null && val.length() > 0) {
            // The keys are static and overwritten, so a second call would look up Property-
            // followed by the renamed key.
            smsNumberKey = val;
        }

        if ((val = ((MIDlet) Midlet.instance).getAppProperty(new StringBuffer().append("Property-").append(smsContentKey).toString())) != null && val.length() > 0) {
            smsContentKey = val;
        }

        if ((val = ((MIDlet) Midlet.instance).getAppProperty(new StringBuffer().append("Property-").append(smsPriceKey).toString())) != null && val.length() > 0) {
            smsPriceKey = val;
        }

        if ((val = ((MIDlet) Midlet.instance).getAppProperty(smsNumberKey)) != null && val.length() > 0) {
            smsNumbers[0] = val;
        }

        // The second and third numbers, like the matching prices, accept an empty string, while
        // the first of each needs a non-empty value.
        if ((val = ((MIDlet) Midlet.instance).getAppProperty(new StringBuffer().append(smsNumberKey).append("2").toString())) != null) {
            smsNumbers[1] = val;
        }

        if ((val = ((MIDlet) Midlet.instance).getAppProperty(new StringBuffer().append(smsNumberKey).append("3").toString())) != null) {
            smsNumbers[2] = val;
        }

        if ((val = ((MIDlet) Midlet.instance).getAppProperty(smsPriceKey)) != null && val.length() > 0) {
            // Prices are stored lower-cased, whatever case the property uses.
            smsPrices[0] = val.toLowerCase();
        }

        if ((val = ((MIDlet) Midlet.instance).getAppProperty(new StringBuffer().append(smsPriceKey).append("2").toString())) != null) {
            smsPrices[1] = val.toLowerCase();
        }

        if ((val = ((MIDlet) Midlet.instance).getAppProperty(new StringBuffer().append(smsPriceKey).append("3").toString())) != null) {
            smsPrices[2] = val.toLowerCase();
        }

        if ((val = ((MIDlet) Midlet.instance).getAppProperty(smsContentKey)) != null && val.length() > 0) {
            smsContent = val;
        }

        // The WAP link key is never renamed, and its value goes to AppMain.wapSiteUrl.
        if ((val = ((MIDlet) Midlet.instance).getAppProperty(wapLinkKey)) != null && val.length() > 0) {
            AppMain.wapSiteUrl = val;
        }

        buildSmsUrls(smsNumbers[0]);
        System.gc();
    }

    // the URLs are built but not kept
    public static void buildSmsUrls(String number) {
        String[] urls = new String[]{new StringBuffer().append("sms://").append(number).toString(), new StringBuffer().append("sms://").append(number).append(":").append(smsPort).toString()};
    }
}
