// Stand-in for AndroidX NotificationCompat (obfuscated name androidx.core.app.k): builds through Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class k {
    public abstract static class Style {
        final Notification.Style style;

        Style(Notification.Style style) {
            this.style = style;
        }
    }

    // BigPictureStyle
    public static class b_2 extends Style {
        public b_2() {
            super(new Notification.BigPictureStyle());
        }

        public b_2 h(Bitmap picture) {
            ((Notification.BigPictureStyle) style).bigPicture(picture);
            return this;
        }

        public b_2 i(CharSequence summary) {
            ((Notification.BigPictureStyle) style).setSummaryText(summary);
            return this;
        }
    }

    // BigTextStyle
    public static class c_2 extends Style {
        public c_2() {
            super(new Notification.BigTextStyle());
        }

        public c_2 h(CharSequence text) {
            ((Notification.BigTextStyle) style).bigText(text);
            return this;
        }
    }

    // Builder
    public static class e_2 {
        private final Notification.Builder builder;

        public e_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public e_2 a(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        public Notification b() {
            return builder.build();
        }

        public e_2 f(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public e_2 h(int argb) {
            builder.setColor(argb);
            return this;
        }

        public e_2 i(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public e_2 j(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public e_2 k(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public e_2 l(PendingIntent intent) {
            builder.setDeleteIntent(intent);
            return this;
        }

        public e_2 n(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public e_2 p(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public e_2 q(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public e_2 r(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public e_2 t(Style style) {
            builder.setStyle(style.style);
            return this;
        }

        public e_2 u(CharSequence text) {
            builder.setSubText(text);
            return this;
        }

        public e_2 w(long when) {
            builder.setWhen(when);
            return this;
        }
    }
}
