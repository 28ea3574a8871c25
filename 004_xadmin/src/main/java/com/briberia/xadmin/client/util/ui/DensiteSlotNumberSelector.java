/*
 * Drop-down that lists a blank entry and then slot numbers 1 to 20. It preselects the entry whose
 * text equals the given value, and a null value is treated as blank.
 */
package com.briberia.xadmin.client.util.ui;

import com.google.gwt.user.client.ui.ListBox;

public class DensiteSlotNumberSelector extends ListBox {

    private static final int MAX_DENSITE_SLOT_NUMBER = 20; 
    
    public DensiteSlotNumberSelector(String currentItem) {
        super();
        if (currentItem == null)
            currentItem = "";
        
        addItem("");
        if (currentItem.equals("")) setSelectedIndex(0);
        
        for (int slotNumber = 1; slotNumber <= MAX_DENSITE_SLOT_NUMBER; slotNumber++) {
            String slotNumberString = String.valueOf(slotNumber);
            addItem(slotNumberString);
            // The item index equals the slot number because the blank item takes index 0, so "7"
            // sits at index 7.
            if (currentItem.equals(slotNumberString))
                setSelectedIndex(slotNumber);
        }
    }

}
