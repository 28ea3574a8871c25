// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.gwtext.client.core.ExtElement;
import com.gwtext.client.core.RegionPosition;
import com.gwtext.client.widgets.layout.BorderLayout;
import com.gwtext.client.widgets.layout.BorderLayoutData;
import com.gwtext.client.widgets.layout.ContainerLayout;
import com.gwtext.client.widgets.layout.FitLayout;
import com.gwtext.client.widgets.layout.VerticalLayout;

/**
 * A box with an optional header (HTML title, icon, tools) over a body holding the children. The
 * header shows once a title or a tool is set. Collapsing hides the body; a collapsed side region of a
 * border layout shrinks to a narrow strip. Looks come from CSS classes on the header and body
 * (gx-panel-header, gx-panel-body), so callers may replace the style name of the panel itself.
 */
public class Panel extends Container {
    private static final int COLLAPSED_SIDE_WIDTH = 24;

    private final FlowPanel root = new FlowPanel();
    private final FlowPanel header = new FlowPanel();
    private final Label icon = new Label();
    private final HTML title = new HTML();
    private final FlowPanel tools = new FlowPanel();
    private final FlowPanel body = new FlowPanel();
    private ContainerLayout layout;
    /** Border layout: the row holding west, center and east. */
    private FlowPanel middle;
    private Widget west;
    private ExtElement el;
    private String iconCls;
    private boolean collapsed;
    private boolean collapseTool;
    /** Set when this panel is the west or east region of a border layout. */
    private boolean side;
    private Widget splitter;
    private int width = -1;
    private boolean maskDisabled;
    private boolean autoDestroy;

    public Panel() {
        header.setStyleName("gx-panel-header");
        icon.setStyleName("gx-panel-icon");
        icon.setVisible(false);
        title.setStyleName("gx-panel-title");
        tools.setStyleName("gx-panel-tools");
        header.add(icon);
        header.add(title);
        header.add(tools);
        header.setVisible(false);
        body.setStyleName("gx-panel-body");
        root.add(header);
        root.add(body);
        Style s = root.getElement().getStyle();
        s.setPosition(Style.Position.RELATIVE);
        s.setDisplay(Style.Display.FLEX);
        s.setProperty("flexDirection", "column");
        s.setProperty("boxSizing", "border-box");
        initWidget(root);
    }

    /**
     * Sets the header title, which may be HTML.
     */
    @Override
    public void setTitle(String html) {
        title.setHTML(html);
        header.setVisible(true);
    }

    public void setIconCls(String iconCls) {
        this.iconCls = iconCls;
        icon.setStyleName("gx-panel-icon " + iconCls);
        icon.setVisible(!(side && collapsed));
    }

    public void addTool(Tool tool) {
        tools.add(tool);
        header.setVisible(true);
    }

    public void setBorder(boolean border) {
        body.setStyleName("gx-noborder", !border);
        header.setStyleName("gx-noborder", !border);
    }

    public void setPaddings(int padding) {
        body.getElement().getStyle().setPadding(padding, Unit.PX);
    }

    public void setMargins(int margin) {
        root.getElement().getStyle().setMargin(margin, Unit.PX);
    }

    public void setWidth(int width) {
        this.width = width;
        applyWidth();
    }

    public void setHeight(int height) {
        root.getElement().getStyle().setHeight(height, Unit.PX);
    }

    public void setAutoScroll(boolean autoScroll) {
        body.getElement().getStyle().setOverflow(autoScroll ? Style.Overflow.AUTO : Style.Overflow.VISIBLE);
    }

    /**
     * A collapsible panel gets a toggle tool in its header.
     */
    public void setCollapsible(boolean collapsible) {
        if (collapsible && !collapseTool) {
            collapseTool = true;
            addTool(new Tool(Tool.TOGGLE, () -> setCollapsed(!collapsed), "Toggle"));
        }
    }

    /**
     * Kept only: nothing here ever disables a panel.
     */
    public void setMaskDisabled(boolean maskDisabled) {
        this.maskDisabled = maskDisabled;
    }

    /**
     * Kept only: a removed GWT widget needs no destroying.
     */
    public void setAutoDestroy(boolean autoDestroy) {
        this.autoDestroy = autoDestroy;
    }

    public void setLayout(ContainerLayout layout) {
        this.layout = layout;
        body.setStyleName("gx-fit", layout instanceof FitLayout);
        body.setStyleName("gx-vbox", layout instanceof VerticalLayout);
        body.setStyleName("gx-border", layout instanceof BorderLayout);
        if (layout instanceof BorderLayout && middle == null) {
            middle = new FlowPanel();
            middle.setStyleName("gx-border-middle");
            body.add(middle);
        }
    }

    @Override
    public void add(Widget widget) {
        body.add(widget);
    }

    /**
     * Places the widget in its region when the layout is a border layout; otherwise adds it as usual.
     */
    public void add(Widget widget, BorderLayoutData data) {
        if (middle == null) {
            add(widget);
            return;
        }
        RegionPosition pos = data.getPosition();
        Style s = widget.getElement().getStyle();
        if (pos == RegionPosition.NORTH) {
            s.setProperty("flex", "0 0 auto");
            s.setMarginBottom(5, Unit.PX);
            body.insert(widget, body.getWidgetIndex(middle));
        } else if (pos == RegionPosition.CENTER) {
            s.setProperty("flex", "1 1 0");
            s.setProperty("minWidth", "0");
            middle.insert(widget, west != null && west.getParent() == middle ? 1 : 0);
        } else {
            boolean east = pos == RegionPosition.EAST;
            s.setProperty("flex", "0 0 auto");
            if (widget instanceof Panel) {
                ((Panel) widget).side = true;
                ((Panel) widget).setCollapsed(((Panel) widget).collapsed);
            }
            Widget bar = data.isSplit() ? splitter(widget, east, data) : null;
            if (bar == null) {
                s.setProperty(east ? "marginLeft" : "marginRight", "5px");
            }
            if (east) {
                if (bar != null) {
                    middle.add(bar);
                }
                middle.add(widget);
            } else {
                west = widget;
                middle.insert(widget, 0);
                if (bar != null) {
                    middle.insert(bar, 1);
                }
            }
        }
    }

    /**
     * A bar beside a side region that the user drags to resize it within the data's min and max size.
     */
    private Widget splitter(final Widget region, final boolean east, final BorderLayoutData data) {
        final Label bar = new Label();
        bar.setStyleName("gx-splitter");
        bar.addMouseDownHandler(down -> {
            down.preventDefault();
            final int startX = down.getClientX();
            final int startWidth = region.getOffsetWidth();
            final HandlerRegistration[] reg = new HandlerRegistration[1];
            reg[0] = Event.addNativePreviewHandler(p -> {
                NativeEvent e = p.getNativeEvent();
                if (p.getTypeInt() == Event.ONMOUSEMOVE) {
                    int dx = e.getClientX() - startX;
                    int w = Math.max(data.getMinSize(), Math.min(data.getMaxSize(), startWidth + (east ? -dx : dx)));
                    if (region instanceof Panel) {
                        ((Panel) region).setWidth(w);
                    } else {
                        region.setWidth(w + "px");
                    }
                    p.cancel();
                } else if (p.getTypeInt() == Event.ONMOUSEUP) {
                    reg[0].removeHandler();
                }
            });
        });
        if (region instanceof Panel) {
            ((Panel) region).splitter = bar;
            bar.setVisible(!((Panel) region).collapsed);
        }
        return bar;
    }

    public void remove(Widget widget) {
        if (widget.getParent() == body || (middle != null && widget.getParent() == middle)) {
            widget.removeFromParent();
        }
    }

    public void removeAll() {
        body.clear();
        if (middle != null) {
            middle.clear();
            body.add(middle);
        }
    }

    /**
     * Children are placed when added; this re-applies the size and collapsed state.
     */
    public void doLayout() {
        setCollapsed(collapsed);
    }

    public ExtElement getEl() {
        if (el == null) {
            el = new ExtElement(root.getElement());
        }
        return el;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        body.setVisible(!collapsed);
        header.setStyleName("gx-collapsed", collapsed);
        title.setVisible(!(side && collapsed));
        icon.setVisible(iconCls != null && !(side && collapsed));
        if (splitter != null) {
            splitter.setVisible(!collapsed);
        }
        applyWidth();
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void collapse() {
        setCollapsed(true);
    }

    public void expand() {
        setCollapsed(false);
    }

    private void applyWidth() {
        if (side && collapsed) {
            root.getElement().getStyle().setWidth(COLLAPSED_SIDE_WIDTH, Unit.PX);
        } else if (width >= 0) {
            root.getElement().getStyle().setWidth(width, Unit.PX);
        }
    }
}
