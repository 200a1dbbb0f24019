// Stand-in for AndroidX Lifecycle (obfuscated name androidx.lifecycle.d_2).
package androidx.lifecycle;

public abstract class d_2 {
}
