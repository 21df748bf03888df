// Stand-in for the JVM side of the platform TLS certificate verifier. The real class comes with
// the verifier's Android component, whose work is done in the native library that calls back into
// it; no registry serves that code. On this host there is nothing to warm up, so it reports ready.
package org.prirorel.platformverifier

object CertificateVerifier {
    fun warmUp(): Boolean = true
}
