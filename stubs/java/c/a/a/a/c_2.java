// Stand-in for the install referrer's InstallReferrerStateListener.
package c.a.a.a;

public interface c_2 {
    void b(int responseCode);

    void c();
}
