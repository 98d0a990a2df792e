/*
 * Stores the chosen app language as a language code in its own language_preferences file, apart
 * from the main preferences, and turns that code into a SupportedLanguage or a resource locale.
 * initWithLocale seeds the code from the device locale only when nothing is stored yet. Readers
 * fall back to "en" when the key is missing.
 */
package com.valdefen.valdefen.globals;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.valdefen.valdefen.enums.SupportedLanguage;
import com.valdefen.valdefen.statics.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageManager {

    //Preference key of the selected language code
    private static final String LANGUAGE_KEY = "language_key";
    //Preference as filename in phone
    private static final String PREFS_NAME = "language_preferences";

    /**
     * Replaces the locale in the resources' configuration with the stored language's code, so
     * resources loaded afterwards use that language.
     */
    public static void activateLanguage(Resources resources)
    {
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.locale = new Locale(getLanguage().getLanguageCode());
        resources.updateConfiguration(conf,dm);
    }


    public static void initWithLocale(Locale locale) {
        // Once a language is stored, later starts keep it instead of following the device locale.
        if (!ValdeFenApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).contains(LANGUAGE_KEY)) {
            setLanguage(SupportedLanguage.getLanguageByCode(locale.getLanguage()));
        }
    }


    public static void setLanguage(SupportedLanguage language)
    {
        Logger.logDebug("Language has been set: " + language.getName());
        ValdeFenApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(LANGUAGE_KEY, language.getLanguageCode()).apply();
    }


    public static SupportedLanguage getLanguage()
    {
        // Falls back to "en" when no language has ever been set.
        String languageCode = ValdeFenApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(LANGUAGE_KEY, "en");
        return SupportedLanguage.getLanguageByCode(languageCode);
    }


    public static String getLanguageCode() {
        return ValdeFenApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(LANGUAGE_KEY, "en");
    }


    public static List<String> getAvailableLanguageNames()
    {
        List<String> languageNameList = new ArrayList<String>();
        // Names follow the declaration order of the SupportedLanguage constants.
        for(SupportedLanguage language : SupportedLanguage.values())
        {
            languageNameList.add(language.getName());
        }
        return languageNameList;
    }

}
