// Stands in for the route service's postcode lookup: UK postcode areas (the letters before the first digit)
// with the approximate latitude/longitude of their main town.
package com.ralvitec.fleet.stubs

val UK_POSTCODE_AREAS: Map<String, Pair<Double, Double>> = mapOf(
    "AB" to (57.15 to -2.09), "B" to (52.48 to -1.89), "BS" to (51.45 to -2.59), "BT" to (54.60 to -5.93),
    "CB" to (52.21 to 0.12), "CF" to (51.48 to -3.18), "CH" to (53.19 to -2.89), "CV" to (52.41 to -1.51),
    "DE" to (52.92 to -1.48), "E" to (51.53 to -0.03), "EC" to (51.52 to -0.09), "EH" to (55.95 to -3.19),
    "EX" to (50.72 to -3.53), "G" to (55.86 to -4.25), "L" to (53.41 to -2.98), "LE" to (52.64 to -1.13),
    "LS" to (53.80 to -1.55), "M" to (53.48 to -2.24), "MK" to (52.04 to -0.76), "N" to (51.57 to -0.11),
    "NE" to (54.97 to -1.61), "NG" to (52.95 to -1.15), "NR" to (52.63 to 1.30), "NW" to (51.55 to -0.17),
    "OX" to (51.75 to -1.26), "PE" to (52.57 to -0.24), "PL" to (50.38 to -4.14), "RG" to (51.45 to -0.97),
    "S" to (53.38 to -1.47), "SE" to (51.48 to -0.06), "SO" to (50.90 to -1.40), "SW" to (51.46 to -0.17),
    "W" to (51.51 to -0.20), "WC" to (51.52 to -0.12), "YO" to (53.96 to -1.08),
)
