/*
 * Holds the regions and id-keyed stations that Catalogue.read loads.
 */
package com.valsara.netfm

data class Directory(val regions: List<Region>, val stations: Map<Int, Station>)
