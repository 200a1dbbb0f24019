/*
 * Abstracts how install referrer details are obtained.
 */
package com.cybemex.engage;

import com.android.installreferrer.api.ReferrerDetails;

interface InstallReferrerProvider {
    ReferrerDetails getInstallReferrer();
}
