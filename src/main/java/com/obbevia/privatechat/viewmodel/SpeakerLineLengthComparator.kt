/*
 * Orders strings longest first by swapping the arguments, so "abcd" precedes "ab".
 */
package com.obbevia.privatechat.viewmodel

import java.util.Comparator

class SpeakerLineLengthComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(b.length, a.length)
}
