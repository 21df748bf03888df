package org.prirorel.platformverifier

import kotlin.jvm.JvmStatic

public object PlatformVerifierStartup {
    public const val JNI_SUPPORT_VERSION: String = "0.2.0"

    /**
     * Warms up the native certificate verifier.
     */
    @JvmStatic
    public fun prepare(): Boolean = CertificateVerifier.warmUp()
}
