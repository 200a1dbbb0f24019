// Stand-in for AndroidX JobIntentService (obfuscated name androidx.core.app.g).
package androidx.core.app;

public abstract class g extends JobIntentService {
}
