// Stand-in for the install referrer's ReferrerDetails under its obfuscated name.
package c.a.a.a;

import com.android.installreferrer.api.ReferrerDetails;

public class d_2 extends ReferrerDetails {
    d_2(String installReferrer) {
        super(installReferrer);
    }
}
