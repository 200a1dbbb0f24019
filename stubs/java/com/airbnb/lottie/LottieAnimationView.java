// Stand-in for Lottie's LottieAnimationView: an ImageView showing the LottieDrawable.
package com.airbnb.lottie;

import android.content.Context;
import android.widget.ImageView;

/**
 * Unlike Lottie's view, which loads and plays compositions itself, this is a plain ImageView.
 */
public class LottieAnimationView extends ImageView {
    public LottieAnimationView(Context context) {
        super(context);
    }
}
