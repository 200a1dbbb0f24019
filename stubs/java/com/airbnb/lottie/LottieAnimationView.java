// Stand-in for Lottie's LottieAnimationView: an ImageView showing the f0 drawable.
package com.airbnb.lottie;

import android.content.Context;
import android.widget.ImageView;

public class LottieAnimationView extends ImageView {
    public LottieAnimationView(Context context) {
        super(context);
    }
}
