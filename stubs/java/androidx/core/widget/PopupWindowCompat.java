// Stand-in for AndroidX PopupWindowCompat.
package androidx.core.widget;

import android.widget.PopupWindow;

public final class PopupWindowCompat {
    public static void setWindowLayoutType(PopupWindow popupWindow, int layoutType) {
        // Calls the framework method directly, where AndroidX uses reflection below API 23.
        popupWindow.setWindowLayoutType(layoutType);
    }
}
