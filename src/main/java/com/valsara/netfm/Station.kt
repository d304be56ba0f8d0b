/*
 * Holds a station's id, region number, names, low/high values and popularity.
 */
package com.valsara.netfm

data class Station(
    val id: Int,
    val region: Int,
    val name: String,
    val program: String,
    val low: String,
    val high: String,
    val popularity: Long
)
