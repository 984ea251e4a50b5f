/*
 * Declares one contract: a write action that returns a Boolean result.
 */
package com.valvilio.android.ads.runa.gradle

interface Writable {
    fun write(): Boolean
}
