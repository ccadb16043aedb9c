/*
 * A function object that turns one byte into two hex digits, for joinToString-style transforms.
 */
package com.zalvaro.laboratory.security

/** Formats one digest byte as two lowercase hex digits, e.g. -1 gives "ff". */
internal object CertHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
