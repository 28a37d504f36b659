package hk.ralteto.schoolinkdev.helpers;

import java.util.Locale;

/**
 * Picks the English, Traditional Chinese or Simplified Chinese text for the current locale, which
 * MyContextWrapper sets from the "language" preference.
 */
public class LanguageHelper {

    public static boolean isChinese() {
        // Any language code containing "zh" counts as Chinese.
        return Locale.getDefault().getLanguage().contains("zh");
    }

    /**
     * Simplified Chinese for China, Singapore or the Hans script, Traditional Chinese for every
     * other Chinese locale, English otherwise. The chosen text is returned as given, even when it
     * is null or empty.
     */
    public static String getLocalizedText(String eng, String tChi, String sChi) {
        if (!isChinese()) {
            return eng;
        }
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // getScript() is "" when no script is set, so "zh_TW", "zh_HK" and plain "zh" all give
        // Traditional Chinese.
        if (country.equals("CN") || country.equals("SG") || locale.getScript().equals("Hans")) {
            return sChi;
        }
        return tChi;
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
