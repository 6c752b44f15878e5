/*
 * Enumerates three save states: needs saving, saved, and consistent.
 */
package de.nordaza.lindwurm.stellvertreter.here;

public enum SaveState {
    NEEDS_SAVING,

    SAVED,

    CONSISTENT,
}
