/*
 * Zero-argument function object whose invoke does nothing, for any place a () -> Unit is required.
 */
package com.example.pbfaisinoterminaldriver

internal object NoOpAction : () -> Unit {
    override fun invoke() {
        // No operation
    }
}
