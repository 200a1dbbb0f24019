package unified.splash;

/**
 * DisplayInfo: Size (and density) information describing a display.
 *
 * width: Display width in pixels.
 * height: Display height in pixels.
 * density: Display density, as reported as-is by the Android operating system.
 */
public final class DisplayInfo {
    private final int width;
    private final int height;
    /**
     * This holds DisplayMetrics.density, a scale factor. SplashTemplate divides pixel sizes by it.
     */
    private final float density;

    public DisplayInfo(
        int width,
        int height,
        float density
    ) {
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final float getDensity() {
        return this.density;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DisplayInfo)) {
            return false;
        }
        DisplayInfo o = (DisplayInfo)other;
        if (this.width != o.width) {
            return false;
        }
        if (this.height != o.height) {
            return false;
        }
        if (Float.compare(this.density, o.density) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // This combines width, height and the bit pattern of density, each step multiplied by 31.
        // The fields used are the same ones that equals compares.
        int result = width;
        result = result * 31 + height;
        result = result * 31 + Float.floatToIntBits(density);
        return result;
    }

    @Override
    public String toString() {
        return "DisplayInfo(width=" + width + ", height=" + height + ", density=" + density + ")";
    }
}
