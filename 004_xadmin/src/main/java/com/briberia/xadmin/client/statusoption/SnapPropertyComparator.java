/*
 * Orders snapshot entries by description through one shared NumericalStringComparator. This
 * ordering sorts the option, property and status rows of the card table.
 */
package com.briberia.xadmin.client.statusoption;

import com.briberia.monako.sam.snapshot.Snap;

import java.util.Comparator;

public class SnapPropertyComparator implements Comparator<Snap> {
	private final static NumericalStringComparator<String> comparator = new NumericalStringComparator<String>();
	
	public int compare(Snap snap1, Snap snap2) {
		return comparator.compare(snap1.getDescription(), snap2.getDescription());
	}

}
