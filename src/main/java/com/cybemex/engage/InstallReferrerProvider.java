package com.cybemex.engage;

interface InstallReferrerProvider {
    /**
     * InstallReferrerHelper's version waits up to five seconds and returns null on failure.
     */
    c.a.a.a.d_2 getInstallReferrer();
}
