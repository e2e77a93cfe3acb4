package com.fenvalix.air.domain

class Transition(val from: Place?, val to: Place) {

    /**
     * Rise of the worst pollutant index from [from] to [to]; 0 when it did not rise
     * or the new index stays below 3.
     */
    public val airQualityChange: Int get() {
        // With no previous place there is nothing to compare, so there is no change.
        if (from == null) return 0;

        var maxOldIndex = -1
        var maxNewIndex = -1
        for (pollutant in Place.Pollutant.values()) {
            val pollutantFrom = from.getPollutantValue(pollutant)
            val pollutantTo = to.getPollutantValue(pollutant)
            // A missing pollutant gives -1 and never raises the maximum.
            val indexFrom = pollutant.getIndex(pollutantFrom)
            val indexTo = pollutant.getIndex(pollutantTo)
            if (maxOldIndex < indexFrom) {
                maxOldIndex = indexFrom;
            }
            if (maxNewIndex < indexTo) {
                maxNewIndex = indexTo;
            }
        }
        val diff = maxNewIndex - maxOldIndex
        // Example: an old worst index of 2 and a new one of 4 give 2. A rise to 2 gives 0.
        return if (diff > 0 && maxNewIndex >= 3) diff else 0;
    }

}
