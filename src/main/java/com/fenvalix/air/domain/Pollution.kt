/*
 * Pairs a pollutant with its reading, which Place updates in place.
 */
package com.fenvalix.air.domain

class Pollution(var pollutant : Place.Pollutant, var value: Int) {
    override fun toString(): String {
        return  pollutant.name + " " + value
    }
}
