package com.wellaren.helper;

import android.content.Context;

import java.util.Locale;

public final class LocaleHelper {

    /** An Accept-Language value for the device's locale, such as "fr-FR,fr;q=0.8". */
    public static String getAcceptLanguage(Context context) {
        Locale locale = Locale.getDefault();
        return locale.toLanguageTag() + "," + locale.getLanguage() + ";q=0.8";
    }
}
