/*
 * Orders byte order marks by descending length, so sorting puts the longest marks first.
 */
package org.apache.commons.io.input;

import java.util.Comparator;

import org.apache.commons.io.ByteOrderMark;

/**
 * Order by {@link ByteOrderMark#length()}
 * from largest to smallest.
 *
 */
final class ByteOrderMarkLengthComparator implements Comparator<ByteOrderMark>
{
    @Override
    public int compare(final ByteOrderMark bom1, final ByteOrderMark bom2)
    {
        final int len1 = bom1.length();
        final int len2 = bom2.length();
        if (len1 > len2)
        {
            // For lengths 3 and 2 this returns -1, so the 3-byte mark sorts ahead; equal lengths
            // give 0.
            return -1;
        }
        if (len2 > len1)
        {
            return 1;
        }
        return 0;
    }
}
