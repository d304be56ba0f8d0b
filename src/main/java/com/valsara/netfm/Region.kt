/*
 * Pairs a numeric region id with its name.
 */
package com.valsara.netfm

data class Region(val id: Int, val name: String)
