/*
 * Renders and drives a text-mode menu with one level of submenus, and offers static helpers for
 * borders, buttons, wrapped text, a scroll bar, a status line and soft keys. Items arrive through
 * addItem. paint draws the current list, either the top-level items or the open submenu's
 * children, as rows stacked above one free line at the screen bottom. Key and pointer handlers
 * move the shared selected index and call activate, which either opens a submenu or passes the
 * chosen MenuItem to the host's accept and resets the menu. paint sets the width that itemAt
 * hit-tests against, so pointer input relies on an earlier paint.
 */
package com.sellalin.ppb.browser;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.UrlEncoder;

public class TextRenderer {
	private Font font;
	
	/**
	 * Menu width from the last paint: the widest label plus 8, but never below minWidth; itemAt
	 * reads it.
	 */
	private int width;
	private int minWidth;
	/**
	 * Index into the current list: items, or the open submenu's subItems.
	 */
	private int selected;
	String title;
	private String exitLabel;
	private String backLabel;
	private String selectLabel;
	private String cancelLabel;
	String helpText;
	String aboutText;
	int barColor;
	int textColor;
	boolean softkeysVisible;
	
	Vector items;
	private ValueListener host;
	/**
	 * Index in items of the open submenu, or -1 while the top level is shown.
	 */
	private int openSubmenu;
	
	/**
	 * With sub true, the item becomes a child of the most recently added top-level item; the list
	 * must not be empty then, because lastElement on an empty Vector throws
	 * NoSuchElementException.
	 */
	final void addItem(String name, String label, String action, boolean sub) {
		MenuItem item = new MenuItem(name, label, action);
		if (!sub) {
			items.addElement(item);
		} else {
			MenuItem last = (MenuItem)items.lastElement();
			last.subItems.addElement(item);
		}
	}
	
	final void configure(String title, String exitLabel, String backLabel, String selectLabel, String cancelLabel, int backColor, int foreColor, String sel) {
		this.title = title;
		this.exitLabel = exitLabel;
		this.backLabel = backLabel;
		this.selectLabel = selectLabel;
		this.cancelLabel = cancelLabel;
		this.barColor = backColor;
		this.textColor = foreColor;
		// Only the exact string "no" hides the soft keys; any other value shows them.
		if (sel.equals("no")) {
			this.softkeysVisible = false;
		} else {
			this.softkeysVisible = true;
		}
	}
	
	/**
	 * Items are searched first, so an item named "exit" overrides exitLabel; a name that matches
	 * nothing gives an empty string.
	 */
	final String getLabel(String name) {
		for (int i = 0; i < this.items.size(); i++) {
			MenuItem item = (MenuItem)items.elementAt(i);
			if (item.getName().equals(name)) {
				return item.getLabel();
			}
		}
		if (name.equals("exit")) {
			return this.exitLabel;
		}
		if (name.equals("back")) {
			return this.backLabel;
		}
		if (name.equals("select")) {
			return this.selectLabel;
		}
		if (name.equals("cancel")) {
			return this.cancelLabel;
		} 
		return "";
	}
	
	/**
	 * Create an object for rendering menus in text mode.
	 */	
	public TextRenderer(ValueListener host, Font font) {
		super();
		this.items = new Vector();
		this.minWidth = 50;
		this.selected = 0;
		this.title = "";
		this.exitLabel = "Exit";
		this.backLabel = "Back";
		this.selectLabel = "Select";
		this.cancelLabel = "Cancel";
		this.helpText = "";
		this.aboutText = "";
		this.barColor = 0xffffff;
		this.textColor = 0x000000;
		this.openSubmenu = -1;
		this.host = host;
		this.font = font;
		this.softkeysVisible = true;
	}
	
	/**
	 * Closes any open submenu and selects the first item.
	 */
	final void reset() {
		selected = 0;
		openSubmenu = -1;
	}

	/**
	 * Appends an Exit item to the menu if it has none.
	 */
	public final void ensureExitItem() {
		boolean foundExit = false;
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem)items.elementAt(i);
			if (item.getName().equals("exit")) {
				foundExit = true;
				break;
			}
		}
		if (!foundExit) {
			addItem("exit", "Exit", "", false);
		}
	}

	public final void paint(Graphics g) {
		Vector items = this.items;
		if (openSubmenu != -1) {
		    MenuItem mitem = (MenuItem)this.items.elementAt(openSubmenu);
		    items = mitem.subItems;
		}
		// Width is recomputed on every paint before drawing, so labels changed since the last
		// paint resize the menu.
		width = minWidth;
		// Rows are one pixel taller than the font, or exactly the font height on screens under 128
		// px; itemAt repeats this rule and must stay in step.
		int lineHeight = font.getHeight() + 1;
		if (MainMidlet.midlet.canvas.screenHeight < 128) {
		    lineHeight--;
		}
		int xOffset    = 0;
		// An open submenu is drawn 30 px to the right, where itemAt looks for it.
		if (openSubmenu != -1) {
		    xOffset = 30;
		}
		// Leaves one line free at the bottom: with 3 items, lineHeight 14 and a 160 px screen, y =
		// 160 - 4*14 = 104, rows fill 104 to 146, and 146 to 160 stays free.
		int y = (MainMidlet.midlet.canvas.screenHeight) - ((1 + items.size()) * lineHeight);
		MenuItem item;
		for (int i = 0; i < items.size(); i++) {
			item = (MenuItem)items.elementAt(i);
			int w;
			if ((w = font.stringWidth(item.getLabel())) + 8 > width) {
				width = w + 8;
			}
		}
		
		for (int i = 0; i < items.size(); i++) {
			item = (MenuItem)items.elementAt(i);
			// The selected row swaps its fill and text colors.
			if (selected == i) {
				g.setColor(textColor);
			} else {
				g.setColor(barColor);
			}
			g.fillRect(xOffset, y, width, lineHeight);
			
			if (selected == i) {
				g.setColor(barColor);
			} else {
				g.setColor(textColor);
			}
			g.setFont(this.font);
			// Items with children get a trailing " .." marker.
			if (item.subItems.size() > 0) {
			    g.drawString(item.getLabel() + " ..", xOffset + 4, y + 1, Graphics.LEFT | Graphics.TOP);
			} else {
			    g.drawString(item.getLabel(), xOffset + 4, y + 1, Graphics.LEFT | Graphics.TOP);
			}
			g.setColor(textColor);
			g.drawRect(xOffset, y, width, lineHeight);
			y += lineHeight;
		}
	}
	
	public final boolean handleKey(int type) {
	    Vector items = this.items;
	    if (openSubmenu != -1) {
	        items = ((MenuItem)this.items.elementAt(openSubmenu)).subItems;
	    }
		// Keys act on the current list; type 2 is consumed without change, and unknown types
		// return false.
		switch (type) {
		 case 0: // previous item
		     selected--;
			 // Moving past either end wraps around.
			 if (selected < 0) {
				 selected = items.size() - 1;
			 }
			 return true;
		 case 1: // next item
		     selected++;
			 if (selected >= items.size()) {
				 selected = 0;
			 }
			 return true;
		 case 2:
			 return true;
 		 case 4:
 		 case 5:
 		     return this.activate();
		 case 6: // leave the open submenu, or the menu
		     if (openSubmenu != -1) {
		         selected = openSubmenu;
		         openSubmenu = -1;
		         return true;
		     }
		     // Leaving the top level resets the selection and returns false.
		     selected = 0;
		     return false;
		}
		return false;
	}
	
	private boolean activate() {
        // When a submenu is open, selected indexes its children, so the top-level item is fetched
        // through openSubmenu first.
        MenuItem item = (MenuItem)items.elementAt(openSubmenu != -1 ? openSubmenu : selected);
        if (openSubmenu != -1) {
            item = (MenuItem)item.subItems.elementAt(selected);
        }
        // Only an item named "submenu" opens its children; any other item goes to the host, and
        // the menu closes back to its first top-level item.
        if (item.getName().equals("submenu")) {
            openSubmenu = selected;
            selected = 0;
            return true;
        } else {
            host.accept(item);
		    openSubmenu = -1;
            selected = 0;
            return false;
        }	    
	}
	private int itemAt(int px, int py) {
	    Vector items = this.items;
	    int x = 0;
	    if (openSubmenu != -1) {
	        MenuItem mitem = (MenuItem)this.items.elementAt(openSubmenu);
	        items = mitem.subItems;
	        x = 30;
	    }
		int lineHeight = font.getHeight() + 1;
		if (MainMidlet.midlet.canvas.screenHeight < 128) {
		    lineHeight--;
		}
		int bottom    = MainMidlet.midlet.canvas.screenHeight;
		int top = bottom - ((1 + items.size()) * lineHeight);
		// A press on the free bottom line within the menu width maps to the current selection, so
		// a release there activates it.
		if (py >= (bottom - lineHeight) && px < width) {
		    return selected;
		}
		if (py < top) {
		    return -1;
		} else if (py >= bottom - lineHeight) {
		    return -1;
		} else if (px < x) {
		    return -1;
		} else if (px > x + width) {
		    return -1;
		} else {
		    // Example: top 104, lineHeight 14 and py 125 give (125 - 104) / 14 = 1, the second
		    // row.
		    return (py - top) / lineHeight;
		}
	}
	/**
	 * Selects the row under the pointer without activating it; returns false when the press misses
	 * the menu.
	 */
	protected final boolean pointerPressed(int ptrX, int ptrY) {
		int item;
		if ((item = this.itemAt(ptrX, ptrY)) >= 0) {
			selected = item;
			return true;
		}
		return false;
	}
	
	/**
	 * Activates only when the release lands on the row already selected, and then returns what
	 * activate returns: true while a submenu it opened stays on screen.
	 */
	protected final boolean pointerReleased(int ptrX, int ptrY) {
		int item;
		if ((item = this.itemAt(ptrX, ptrY)) >= 0) {
            if (item == this.selected) {
                return this.activate();
            }
		}
        // A release that misses the menu or lands on another row also returns true.
        return true;
	}
	
	public TextRenderer() {
	}
	
	
	
	/**
	 * Dark top and left edges with light bottom and right edges give a sunken look; the lines span
	 * w+1 by h+1 pixels.
	 */
	public static void drawSunkenBorder(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x5a5a5a);
		g.drawLine(x, y, x, y + h);
		g.drawLine(x, y, x + w, y);

		g.setColor(0xd4d0c8);
		g.drawLine(x + w, y + 1, x + w, y + h);
		g.drawLine(x + 1, y + h , x + w, y + h);
	}

	/**
	 * Reverses the sunken edge colors over a grey fill so the box looks raised.
	 */
	public static void drawButton(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x999999);
		g.fillRect(x, y, w, h);

		g.setColor(0xd4d0c8);
		g.drawLine(x, y, x, y + h - 1);
		g.drawLine(x, y, x + w, y);

		g.setColor(0x5a5a5a);
		g.drawLine(x + w, y + 1, x + w, y + h);
		g.drawLine(x, y + h , x + w, y + h);
	}

	
	/**
	 * Draw a block of text, automatically wrapping against the specified
	 * width.
	 */
	private static int drawWrappedText(Graphics g, Font f, String string, int x, int y, int w, boolean doDraw) {
		if (string == null || string.length() == 0) {
			return 0;
		}

		// Each paragraph starts a new line and adds at least one lineHeight to cy, even when it is
		// empty.
		Vector paragraphs = UrlEncoder.splitLines(string);
		int cy = 0;
		int tw;
		// Every word, including the first on a line, is charged one space width.
		int space = f.stringWidth(" ");
		int lineHeight = f.getHeight();
		for (int p = 0; p < paragraphs.size(); p++) {
			int cx  = x;
			int cy2 = y + cy;
			cy += lineHeight;

			int first = 0;
			String innerstr = "";
			String buffer   = (String)paragraphs.elementAt(p);

			while (first < buffer.length()) {
				// Take the next space-separated word
				int last;
				if ((last = buffer.indexOf(' ', first)) < 0) {
					last = buffer.length();
				}
				String token = buffer.substring(first,last);
				first = last + 1;
				tw = f.stringWidth(token);

				// cx starts at x, so w is compared as a right-edge coordinate; with x 0 it equals
				// the available width.
				if (cx + space + tw > w) {
					if (doDraw) {
						g.drawString(innerstr, x, cy2, Graphics.LEFT | Graphics.TOP);
					}
					innerstr = "";
					cx  = x;
					cy2 += lineHeight;
					cy  += lineHeight;
				}
				cx += space + tw;
				if (innerstr.length() > 0) {
					innerstr += " ";
				}
				innerstr += token;
			}
			// Draw the text
			if (doDraw) {
				g.drawString(innerstr, x, cy2, Graphics.LEFT | Graphics.TOP);
			}
		}
		// Total height: with font height 12, one paragraph that wraps once returns 24.
		return cy;
	}

	/**
	 * Draw a block of text, automatically wrapping against the specified width.
	 */
	public static int drawText(Graphics g, Font f, String string, int x, int y, int w) {
		return drawWrappedText(g, f, string, x, y, w, true);
	}

	/**
	 * Return the height of a block of text, automatically wrapping against the specified width.
	 */
	public static int measureText(Font f, String string, int x, int w) {
		// No Graphics is needed because doDraw false skips every drawString, and y 0 does not
		// change the returned height.
		return drawWrappedText(null, f, string, x, 0, w, false);
	}




	public static void drawScrollBar(Graphics g, int position, int maxContent, int x, int y, int w, int h) {
		// No bar is drawn when the content fits in h.
		int spaceLeft = maxContent - h;
		if (spaceLeft <= 0) {
			return;
		}

		// ux is the track's x at the right edge; uw is the thumb's left x, two pixels before it.
		int ux = x + w - 1;
		int uw = ux - 2;

		// Thumb offset scales position over the scrollable range: position 100, h 100 and
		// maxContent 300 give 100*100/200 = 50, capped at h-11 so the 8 px thumb stays inside.
		int uy = position * h / spaceLeft;
		if (uy > h - 8 - 3) {
			uy = h - 8 - 3;
		}

		g.setColor(0x000000);
		g.drawLine(ux, y, ux, y + h - 4);

		// Draw the thumb
		g.fillRect(uw, y + uy, 2, 8);

		// Highlight the thumb
		g.setColor(0xffffff);
		g.drawLine(ux, y + uy, ux, y + uy + 8);
	}

	public static void drawStatus(Graphics g, Font f, int textColor, int color, int x, int y, int w, int h, String progressText, int progressPercent) {
		g.setColor(color);
		g.fillRect(x, y, w, h);

		g.setFont(f);
		String str = progressText;
		int textWidth = f.stringWidth(str);
		// Adds 0 to 3 dots that change about every 512 ms; a negative int from the cast gives a
		// negative remainder and so no dots.
		for (int dots = (((int)System.currentTimeMillis()) >> 9) % 4; dots > 0; dots--) {
			str += '.';
		}
		g.setColor(textColor);
		g.setFont(f);
		// Centering uses the width measured before the dots were added, so the growing dots do not
		// shift the text; it centers across 0 to w.
		g.drawString(str, (w - textWidth) >> 1, y + 1, Graphics.LEFT | Graphics.TOP);
		// The percentage is drawn only when above zero, right-aligned at w-1.
		if (progressPercent > 0) {
			g.drawString(Integer.toString(progressPercent) + "%", w - 1, y + 1, Graphics.RIGHT | Graphics.TOP);
		}
	}

	public static void drawSoftKeys(Graphics g, Font f, int textColor, int color, int x, int y, int w, int h, String leftText, String rightText, boolean drawBorder, int selected) {
		g.setFont(f);
		g.setColor(color);
		// The bar is filled from x 0 across w.
		g.fillRect(0, y, w, h);
		g.setColor(textColor);
		if (leftText != null) {
		    // selected 1 inverts the left half and selected 2 the right half, drawing that label
		    // in the background color.
		    if (selected == 1) {
		        g.setColor(textColor);
		        g.fillRect(0, y, w/2, h);
		        g.setColor(color);
		    }
			g.drawString(leftText, 2, y + 1, Graphics.LEFT | Graphics.TOP);
		}
		if (rightText != null) {
		    g.setColor(textColor);
		    if (selected == 2) {
		        g.setColor(textColor);
		        g.fillRect(w/2, y, w, h);
		        g.setColor(color);
		    }
			g.drawString(rightText, w, y + 1, Graphics.RIGHT | Graphics.TOP);
		}
	}

	/**
	 * Draws a filled circle of diameter 10 centered on (x, y) in the graphics' current color.
	 */
	public static void fillDot(Graphics g, int x, int y, int color) {
		g.fillArc(x - 5, y - 5, 10, 10, 0, 360);
	}

}
