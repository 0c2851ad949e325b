/*
 * The two directions a measured value may be expected to move in.
 */
package net.sourceforge.talmetix.typedefs;

public enum Trend
{
    upward,
    downward;
}
