package de.nordaza.lindwurm.stellvertreter;

/**
 * Builds an elsewhere; the builder only keeps it.
 */
public interface ElsewhereBuilder {
}
