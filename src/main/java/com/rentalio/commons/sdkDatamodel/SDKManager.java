/*
 * One instance, created eagerly. Both answers are read again from Locale.getDefault() on each
 * call, so a later Locale.setDefault, such as to Arabic, changes them.
 */
package com.rentalio.commons.sdkDatamodel;

import android.text.TextUtils;
import android.view.View;
import java.util.Locale;

/** The reader's layout direction and language, from the default Locale. */
public class SDKManager {
    private static final SDKManager instance = new SDKManager();

    public static SDKManager getInstance() { return instance; }

    public boolean isThisRTLLayout() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public String getSelectedLanguage() { return Locale.getDefault().getLanguage(); }
}
