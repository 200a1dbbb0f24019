// Stand-in for AndroidX LifecycleOwner (obfuscated name androidx.lifecycle.g).
package androidx.lifecycle;

public interface g {
    d_2 a();
}
