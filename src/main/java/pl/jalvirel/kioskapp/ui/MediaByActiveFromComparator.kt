/*
 * Orders local media metadata by activeFrom ascending, with null values sorting first.
 */
package pl.jalvirel.kioskapp.ui

import java.util.Comparator

import pl.jalvirel.kioskapp.media.LocalMediaManager

internal val MediaByActiveFromComparator = Comparator<LocalMediaManager.LocalMediaMetadata> { a, b ->
    compareValues(a.activeFrom, b.activeFrom)
}
