package com.valsara.netfm

/**
 * Negative ids never clash with region codes, because refreshRegions stores only positive codes.
 */
const val NETWORK = -1

const val NATIONAL = -2

const val FAVORITES = -3

const val RECENT = -4
