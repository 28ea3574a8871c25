// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.core;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;

/**
 * A page element that can be covered by a mask showing a message.
 */
public class ExtElement {
    private final Element element;
    private Element mask;

    public ExtElement(Element element) {
        this.element = element;
    }

    /**
     * Covers the element with a grey overlay showing the text; a second call only replaces the text.
     */
    public void mask(String text) {
        if (mask == null) {
            mask = Document.get().createDivElement();
            mask.setClassName("gx-mask");
            mask.appendChild(Document.get().createDivElement()).setClassName("gx-mask-msg");
            element.appendChild(mask);
        }
        mask.getFirstChildElement().setInnerText(text);
    }

    public void unmask() {
        if (mask != null) {
            mask.removeFromParent();
            mask = null;
        }
    }
}
