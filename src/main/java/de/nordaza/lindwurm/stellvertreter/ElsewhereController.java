/*
 * Declares how a host's elsewheres hear of its entries; StellvertreterFS calls changed after
 * content is rewritten and delete after removal.
 */
package de.nordaza.lindwurm.stellvertreter;

import de.nordaza.elsewhere.Elsewhere;
import de.nordaza.elsewhere.ElsewhereInfo;

/**
 * Keeps the elsewheres of a host up to date with its local entries.
 */
public interface ElsewhereController {

  void changed( Local2 localFile );

  void delete( Local2 local );

  void save();

  void add( Elsewhere elsewhere );

  void ensureLocal( Local2 localFile );

  ElsewhereInfo getElsewhereInfo();
}
