package unified.splash;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Singleton for creating the basic splash animation composition.
 *
 * The base animation is defined by a JSON template with simple variable substitution
 * that expands to fill the application's display.
 */
public final class SplashTemplate {

    /**
     * Private so that the shared instance below is the only SplashTemplate.
     */
    private SplashTemplate() {
    }

    public static final SplashTemplate instance = new SplashTemplate();

    /**
     * Asynchronously construct the splash animation composition
     * with the size specified by the current display.
     *
     * @param activity Any activity from the application.
     * @param callback The callback to invoke with the composition once it has been generated.
     */
    public final void prepare(Activity activity, final Function1<? super LottieDrawable, Unit> callback) {
        // Both arguments are checked before any display or resource work begins.
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(callback, "callback");
        final var displayInfo = getDisplayInfo(activity);
        var width = displayInfo.getWidth();
        var height = displayInfo.getHeight();
        var density = displayInfo.getDensity();
        // Pixels are divided by the density scale and rounded up, so the template's size in dp is
        // never smaller than the display. For example, 1080 x 2400 px at density 2.75 gives 392.7
        // x 872.7, which becomes 393 x 873.
        var widthDp = (float) Math.ceil(width / density);
        var heightDp = (float) Math.ceil(height / density);
        var resources = activity.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "activity.resources");
        var jsonTemplate = loadTemplate(resources, widthDp, heightDp);
        // The callback is not run inside this method. It runs later, from the listener registered
        // with addListener, once the JSON has been parsed.
        LottieCompositionFactory.fromJsonString(jsonTemplate, null).addListener((result) -> applyOptions(callback, result) );
    }

    /**
     * Internal: Get the current display information (pixel size) for this application.
     *
     * @param activity The current activity.
     * @return Display information (pixel size) for this application.
     */
    private DisplayInfo getDisplayInfo(Activity activity) {
        var standardMetrics = activity.getResources().getDisplayMetrics();
        // From API 30 the maximum window bounds are used. Older versions use getRealMetrics
        // instead. In both cases the density comes from the resources' metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var winMetrics = activity.getWindowManager().getMaximumWindowMetrics();
            var bounds = winMetrics.getBounds();
            Intrinsics.checkNotNullExpressionValue(bounds, "activity.windowManager.maximumWindowMetrics.bounds");
            return new DisplayInfo(
                bounds.width(),
                bounds.height(),
                standardMetrics.density
            );
        }
        else {
            var displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            return new DisplayInfo(
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
                standardMetrics.density
            );
        }
    }

    /**
     * Internal: Load the composition template for the current display size.
     *
     * @param resources The Android application resources database.
     * @param width   Device display width in DPs.
     * @param height  Device display height in DPs.
     * @return Composition template to apply the display size to.
     */
    private String loadTemplate(Resources resources, float width, float height) {
        // The resource ID is used unchanged, so it must match the raw template bundled with the
        // app.
        var containerSource = resources.openRawResource(SplashRawIds.splashTemplate);
        Intrinsics.checkNotNullExpressionValue(containerSource, "resources\n              \u2026ce(R.raw.splash_template)");
        var reader = new BufferedReader(new InputStreamReader(containerSource, Charsets.UTF_8), ConstantsKt.DEFAULT_BUFFER_SIZE);

        // Read the whole template, closing the reader afterwards.
        String content;
        try {
            content = TextStreamsKt.readText(reader);
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(reader, e);
            }
        }
        CloseableKt.closeFinally(reader, null);

        // Placeholders that include the quotes turn a JSON string into a bare number. <<BGCOL>>
        // has no quotes, so it stays inside a string value.
        var template = StringsKt.replace(content, "<<BGCOL>>", "#000000", false);
        // String.valueOf(float) keeps the decimal point, so a width of 393 is written as 393.0.
        template = StringsKt.replace(template, "\"<<W>>\"", String.valueOf(width), false);
        template = StringsKt.replace(template, "\"<<H>>\"", String.valueOf(height), false);
        // The centre is half the size. A width of 393 gives 196.5.
        template = StringsKt.replace(template, "\"<<X>>\"", String.valueOf(width / 2.0f), false);
        template = StringsKt.replace(template, "\"<<Y>>\"", String.valueOf(height / 2.0f), false);

        return template;
    }

    /**
     * Internal: Build the options state for the composition.
     *
     * @param callback The callback to invoke with the built options on success.
     * @param result   The composition returned from the lottie library.
     */
    private static void applyOptions(Function1 callback, LottieComposition result) {
        Intrinsics.checkNotNullParameter(callback, "$callback");
        // A new LottieDrawable is built for every result. The callback receives this object, not
        // the raw result.
        final var drawable = new LottieDrawable();
        drawable.setSafeMode(true);
        drawable.setApplyingOpacityToLayersEnabled(true);
        drawable.setComposition(result);
        callback.invoke(drawable);
    }
}
