/*
 * Lets comparators for V be added and a single comparator for V be read back.
 */
package net.customware.confluence.reporting;

import java.util.Comparator;

import org.randombits.facade.Facadable;

@Facadable
public interface Sortable<V>
{
    
    public boolean addComparator( Comparator<? super V> comparator );
    
    public Comparator<? super V> getComparator();
    
}
