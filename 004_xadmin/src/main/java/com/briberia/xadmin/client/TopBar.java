/*
 * Renders the fixed 71-pixel page header as one HTML table cell. The cell's background is the
 * look-and-feel top image, with the logo and application images placed side by side in it.
 * FitLayout stretches the HTML to the panel, and zero padding, margins and border keep it flush.
 */
package com.briberia.xadmin.client;

import com.google.gwt.user.client.ui.HTML;
import com.gwtext.client.widgets.Panel;
import com.gwtext.client.widgets.layout.FitLayout;

public class TopBar extends Panel {

      public TopBar() {
            setLayout(new FitLayout());
            setHeight(71);
            setBorder(false);
            setPaddings(0);
            setMargins(0);

            final String content = "<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">" +
                        "         <tr width=\"100%\">" +
                        "            <td background=\""
                        + XAdminMediator.getInstance().getLookAndFeel().getTopImageName() +"\"><img src=\""
                        + XAdminMediator.getInstance().getLookAndFeel().getLogoImageName() +"\"/><img src=\""
                        + XAdminMediator.getInstance().getLookAndFeel().getAppImageName() +"\"/></td>" +
                        "         </tr>" +
                        "      </table>";

            final HTML html = new HTML(content);

            add(html);
      }

}
