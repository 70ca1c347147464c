/*
 * Holds one laid-out page: build calls push cells onto a group stack and append elements to the
 * cell on top, each body element also gets a LinkRef in links, and focusable ones get their links
 * index stored in selectable. measure then lays out the root, header and footer cells top-down,
 * wrapping text into lines, turning unmeasured text and links (2, 4) into measured ones (3, 5),
 * and recording table hit areas. paint walks the same tree and uses the nesting counter as the
 * running links index, so any link can later be redrawn by index. paintLinkSet redraws only links
 * whose stored linkSelected flag no longer matches selectedIndex, and hitLink and selectLinkAt map
 * touch points back to selectable indexes. activate must run before links are painted, because it
 * allocates linkSelected, resets selection and starts image loads; deactivate and release free
 * images and measured lines.
 */
package com.sellalin.ppb.browser;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Rect;
import unnamed.Settings;
import unnamed.UrlEncoder;

public final class Page {

	/**
	 * Set by activate and setPendingTarget, cleared by measure; while set, measure lays the page
	 * out again instead of returning the cached contentHeight.
	 */
	public boolean activated;

	/**
	 * True after the header or footer itself is pushed and false again once one of them is popped;
	 * while true, addElement gives new elements no links entry, so header and footer content is
	 * never reached by link indexes.
	 */
	private boolean	inFixedGroup;
    /**
     * Set by addBlock as soon as any text block is added to this page.
     */
    public boolean	floating;
    private boolean complete;
    private boolean visible;
    public boolean	keepHistory;
    /**
     * Fill used by paintGroup for any group whose own fill is negative; if this is negative too,
     * no background is painted.
     */
    public int		defaultFill;
    /**
     * Applied as the drawing colour at the start of paint, and used for links inside focused
     * tables in mode 1 or MODE_ROW instead of linkColor.
     */
    public int		textColor;
    
    /**
     * Static, so every page shares the same link colour; paintLink uses it for unselected text
     * links.
     */
    static int linkColor = 0x000000FF;
    /**
     * Static colour for the selected link's text and underline, also handed to form inputs and
     * input fields when they paint themselves.
     */
    static int selectedColor = 0x00FF0000;
    
    /**
     * Running index into links while painting: paint sets it to 0, paintElements adds one per
     * element, and paintGroup adds one before painting a child cell and removes it afterwards. Its
     * value at an element is passed to paintLink as that element's link index, so the paint order
     * must match the order elements were added.
     */
    private int		nesting;
    
    /**
     * Index into links, not into selectable; -1 means nothing is selected. setSelectedIndex also
     * moves focusedForm with it.
     */
    private int selectedIndex;
    private PageImage backgroundImage;
    
    public String musicUrl;
    /**
     * Reset to 0 by activate.
     */
    public int scrollY;
    
    /**
     * Height of the root cell from the last measure; measure returns it unchanged while it is
     * positive and activated is false, and activate sets it to 0 to force a new layout.
     */
    public int contentHeight;
    /**
     * Copied from the header's measured height in measure.
     */
    public int headHeight;
    /**
     * Copied from the footer's measured height in measure.
     */
    public int footHeight;
    public int pageNumber;
    public String	name, url;

    /**
     * Despite the name, holds a LinkRef (group and position in it) for every element added outside
     * the header and footer, whether text, image, break or link; selectedIndex, linkSelected and
     * the paint nesting counter all index into it.
     */
    public Vector links;
    /**
     * Integer entries, each an index into links, in the order focusable elements were added;
     * selection moves through this list, and hitLink and selectLinkAt return positions in it.
     */
    public Vector selectable;
    /**
     * Type 7 elements built from tables during measure, in page coordinates, each carrying the
     * table cell's first link-like element as payload; measure clears it first because
     * measureGroup adds them again on every layout.
     */
    private Vector areas;
    
    /**
     * Root stays at the bottom; the top is the cell that addElement appends to.
     */
    private Stack groupStack;
    private Cell root;
    
    public Cell header;
    public Cell footer;
	
	/**
	 * One flag per links entry recording whether that link was last drawn selected; null until
	 * activate allocates it, so paintLinks must not run before activate.
	 */
	public boolean[] linkSelected = null;

    private String sourceUrl;
	
	/**
	 * Reads the canvas screen width from MainMidlet.midlet, so the canvas must exist before any
	 * page is built. The field initializers further down run before this body, and the form fields
	 * and focus fields are assigned the same values again here.
	 */
	public Page(String urlIn, String nameIn, int pageNumberIn) {
		links = new Vector();
		selectable = new Vector();
		areas = new Vector();
		
		activated = false;
		inFixedGroup = false;
		floating = false;
	    contentHeight = 0;
	    headHeight = 0;
	    footHeight = 0;
		keepHistory = true;
		defaultFill = 0;
		textColor = 0x00FFFFFF;
		
		nesting = 0;
		
		selectedIndex = -1;
		backgroundImage = null;
		
		scrollY = 0;

	    name = null;
	    url = null;
	    
	    groupStack = new Stack();
	    root = new Cell(null);
	    header = new Cell(null);
	    footer = new Cell(null);
	    
	    focusedForm = null;
	    pendingTarget = null;
	    
	    url = urlIn;
	    name = nameIn;
	    pageNumber = pageNumberIn;
	    musicUrl = null;
	    
	    formCounter = -1;
	    formName = "";
	    formMethod = "";
	    formKeyword = "";
	    
		// Gives the root a width before the first measure; measure replaces it with the width it
		// is passed.
		root.width = MainMidlet.midlet.canvas.screenWidth;

	    // The root starts on the stack so currentGroup has a cell to return as soon as building
	    // begins.
	    groupStack.push(root);
	}
	
	/**
	 * Peeks without checking, so the stack must never be emptied by popping the root.
	 */
	final Cell currentGroup() {
	    return (Cell) groupStack.peek();
	}

	/**
	 * Only the header and footer objects themselves raise inFixedGroup; other cells are pushed
	 * without touching it.
	 */
	final void pushGroup(Cell group) {
	    if ((group == header) || (group == footer)) {
	    	inFixedGroup = true;
	    }
	    groupStack.push(group);
	}
	
	/**
	 * Popping a cell nested inside the header or footer leaves inFixedGroup set; only popping the
	 * header or footer clears it.
	 */
	final Cell popGroup() {
	    Cell pop = (Cell) groupStack.pop();
	    if ((pop == header) || (pop == footer)) {
	    	inFixedGroup = false;
	    }
	    return pop;
	}

	/**
	 * The new element's LinkRef index is its position in the group after the append. Example: a
	 * group holding 3 elements gives the new element index 3, and the LinkRef points to it there.
	 * parent is the group's owner, which setSelectedIndex later uses to decide which table has
	 * focus.
	 */
	final void addElement(Element e) {
		final Cell group = currentGroup();
	    group.elements.addElement(e);
	    e.group = group;
	    e.parent = group.owner;
	    if (!inFixedGroup) {
	    	this.links.addElement(new LinkRef(group, group.elements.size() - 1));
	    }
	}

	/**
	 * Must follow addElement directly, because it stores links.size() - 1 as the index of the
	 * LinkRef that addElement just appended; nothing is stored when the top group is the header or
	 * footer.
	 */
	private void addSelectable(Element e) {
	    addElement(e);
	    Cell group = currentGroup();
	    if ((group != header) && (group != footer)) {
	    	selectable.addElement(new Integer(this.links.size() - 1));		    	
	    }
	}

	/**
	 * Returns null for any index outside links; otherwise resolves the LinkRef through its group,
	 * so the result may be any element type, not only a link.
	 */
	final Element getLinkElement(int index) {
	    if ((index < 0) || (index >= this.links.size())) {
	    	return null;
	    }
	    final LinkRef ref = (LinkRef) this.links.elementAt(index);
	    return ref.group.elementAt(ref.index);
	}
	
	/**
	 * Same bounds check as getLinkElement, but returns the reference so callers can also use the
	 * group's offset.
	 */
	private LinkRef getLinkRef(int	index) {
	    if ((index < 0) || (index >= this.links.size())) {
	    	return null;	    
	    }
	    return (LinkRef) this.links.elementAt(index);
	}
	
	/**
	 * Added with addElement only, so the link gets a links entry but no selectable entry and
	 * cannot be reached by selection or hit testing.
	 */
	public final void addLink(String kind, int minInterval, int timeout, String href,String param, String label, int align, boolean vibrate, String settingName) {
		final LinkElement e = new LinkElement(4, minInterval, timeout, href, param, label, align, settingName);
	    e.linkType = kind;
	    e.color = linkColor;
	    e.align = align;
	    e.keepNewlines = false;
	    e.vibrate = vibrate;
	    addElement(e);
	    
	}

	/**
	 * Creates an unmeasured link (type 4) that measure wraps into lines and turns into type 5;
	 * addSelectable makes it reachable by selection.
	 */
	final void addTextLink(String kind, String href, String param, String label, int align, boolean exitAfter)
	{
		final Element e = new Element(4, href, param, label, align);
	    e.linkType = kind;
	    e.color = linkColor;
	    e.keepNewlines = false;
	    e.exitAfter = exitAfter;
	    addSelectable(e);
	    
	}

	/**
	 * The area element is kept only in areas and never added to a group or to links. Example:
	 * Rect(10, 40, 100, 20) gives x 10, right 110, y 40 and height 20. hitLink tests the point
	 * against it and maps the payload back to a selectable index.
	 */
	private void addAreaLink(Rect coords, Element leadEl)
	{
		final Element e = new Element(7, "", "", "", 0);
	    e.x = coords.x;
	    e.y = coords.y;
	    e.right = coords.x + coords.width;
	    e.height = coords.height;
	    e.payload = leadEl;	    
	    e.linkType = "area";

	    areas.addElement(e);

	}

	/**
	 * Builds touch areas for a table after its cells are measured and positioned. In MODE_ROW,
	 * each row with a link-like element (types 4, 5 or 6) becomes one area as wide as the table;
	 * in mode 1, each such cell becomes its own area. Tables in any other mode get no areas.
	 */
	private void addTableAreas(TableNavigator table)
	{
	    if (table.mode == TableNavigator.MODE_ROW) {
	    	for (int row=0; row < table.rows.size(); ++row) {
	    		final Row rowObj = (Row) table.rows.elementAt(row);
	    		Element selectableEl = null;
	    		Cell lead = null;
	    		// Cells are scanned left to right and the search stops at the first match, so lead
	    		// ends as the cell that holds it and its y places the row's area.
	    		for (int cell=0; (cell < rowObj.cellCount) && (selectableEl == null); ++cell) {
	    			lead = rowObj.cells[cell];
	    			for (int i=0; (i < lead.elements.size()) && (selectableEl == null); ++i) {
	    				Element cellEl = lead.elementAt(i);
	    				if ((cellEl.type == 4) || (cellEl.type == 5) || (cellEl.type == 6)) {
	    					selectableEl = cellEl;
	    				}	    				
	    			}
	    		}
	    	    if (selectableEl != null) { // the entire row becomes one link area
	    	    	addAreaLink(new Rect(table.x, lead.y, table.totalSize, rowObj.height), selectableEl);
	    	    }
	    	}
	    }
	    else {
	    	if (table.mode == 1) {
	    		for (int row=0; row < table.rows.size(); ++row) {
	    			Row rowObj = (Row) table.rows.elementAt(row);
	    			for (int cell=0; cell < rowObj.cellCount; ++cell) {
	    				Cell lead = rowObj.cells[cell];
	    				Element selectableEl = null;
	    				for (int i=0; (i < lead.elements.size()) && (selectableEl == null); ++i) {
	    					Element cellEl = lead.elementAt(i);
	    					if ((cellEl.type == 4) || (cellEl.type == 5) || (cellEl.type == 6)) {
	    						selectableEl = cellEl;
	    					}	    					
	    				}
	    	    	    if (selectableEl != null) { // each cell becomes its own link area
	    	    	    	addAreaLink(new Rect(lead.x, lead.y, lead.width, lead.height), selectableEl);
	    	    	    }
	    			}
	    		}
	    	}
	    }
	}
	
	/**
	 * href is passed as both the link target and its parameter; ImageLink keeps the selected,
	 * unselected and overlay image URLs, and the element becomes selectable.
	 */
	public final void addImageLink(String kind, String href, int width, int height, String selectedUrl, String unselectedUrl, String overlayUrl, int align, int hAlign, int vAlign, boolean remote)
	{
	    final Element e = new Element(6, href, href, "", align);
	    ImageLink link = new ImageLink(width, height);
	    link.init(selectedUrl, unselectedUrl, overlayUrl, e, remote);
	    e.payload = (link);
	    e.linkType = kind;
	    e.color = linkColor;
	    e.align = align;
	    e.hAlign = hAlign;
	    e.vAlign = vAlign;
	    e.keepNewlines = false;
	    addSelectable(e);
	    
	}
	
	/**
	 * Removes newlines, carriage returns and tabs, then sets the text of the last element in the
	 * current group, which must not be empty. A hidden link (type 4) whose text trims to empty or
	 * the literal "null" is left unchanged; for a form input (type 8) whose inputType is 0, the
	 * text also becomes its default text.
	 */
	final void addLinkText(String text)
	{
	    String trimmed = "";

	    
	    for (int i=0; i < text.length(); ++i) {
		    final char c = text.charAt(i);
		    if ((c != '\n') && (c != '\r') && (c != '\t')) {
		    	trimmed = new StringBuffer().append(trimmed).append(c).toString();
		    }
	    }    
	    final Cell group = currentGroup();
	    final Element e = group.last();
	    if ((e.type == 4) && (e.isHidden()) && ((trimmed.length() == 0) || (trimmed.equals("null")))) {
	    	return;
	    }
	    e.text = trimmed.replace('\r', ' ');
	    if (e.type == 8) {
	    	FormInput input = (FormInput) e.payload;
	    	if (input.inputType == 0) {
	    		input.defaultText = e.text;
	    	}
	    }
	    
	}
	
	/**
	 * Adds two input fields, the "text" one first and then the "submit" one, each with its own
	 * selectable entry, so the submit button directly follows the text field in selection order.
	 */
	final void addInputButtons(String recipient, String keyword, String label, String caption, int align)
	{
	    InputField back = new InputField("text", recipient, keyword, label, caption, align);
	    Element bElement = new Element(9, back, align);
	    bElement.payload = (back);
	    addSelectable(bElement);

	    InputField ok = new InputField("submit", recipient, keyword, label, caption, align);
	    Element sElement = new Element(9, ok, align);
	    sElement.payload = (ok);
	    addSelectable(sElement);
	}
	
	final void addImage(String uri, int width, int height, int align, boolean reload)
	{
	    if (uri.startsWith("local://")) {
	    	reload = false;
	    	uri = uri.substring(8);
	    } else {
	    	if (uri.startsWith("http://")) {
	    		reload = true;
	    	}
	    }
	    final PageImage image = new PageImage(width, height);
	    final Element e = new Element(1, image, align);
	    image.setRemote(reload);
	    addElement(e);
	    image.load(uri, e);
	}
	
	/**
	 * A null or empty URI clears the background. The URI prefix rules are the same as in addImage;
	 * the element built here serves only for loading and is never added to a group or to links.
	 */
	final void setBackgroundImage(String uri, boolean reload)
	{
	    if ((uri == null) || (uri.length() == 0)) {
	    	backgroundImage = null;
	      return;
	    }
	    if (uri.startsWith("local://")) {
	    	reload = false;
	    	uri = uri.substring(8);
	    } else {
	    	if (uri.startsWith("http://")) {
	    		reload = true;
	    	}	    	
	    }
	    backgroundImage = new PageImage(0, 0);
	    final Element e = new Element(1, backgroundImage, 3);
	    backgroundImage.setRemote(reload);
	    backgroundImage.load(uri, e);
	}
	
	/**
	 * Returns null when no background is set, and otherwise whatever image the PageImage currently
	 * holds.
	 */
	final Image getBackgroundImage() {
	    if (backgroundImage == null) {
	    	return null;
	    }
	    return backgroundImage.getImage();
	}
	
	/**
	 * The block's width comes from the group on top before the header or footer is pushed, not
	 * from the header or footer. An area of 6 or 5 pushes the footer or header just around
	 * addElement, so the block lands there and gets no links entry; any other area adds it to the
	 * current group.
	 */
	final void addBlock(TextBlock block) {
	    if (block == null) {
	    	return;
	    }
	    floating = true;
	    block.width = currentGroup().width;
	    Element e = new Element(12, block, 1);
	    // area 6 goes to the footer, area 5 to the header
	    if (block.area == 6) {
	    	pushGroup(footer);
	    }
	    else if (block.area == 5) {
	    	pushGroup(header);
	    }
	
	    addElement(e);
	    if ((block.area == 6) || (block.area == 5)) {
	    	popGroup();
	    }
	}

	/**
	 * Uses the canvas small font and sends the block through addBlock, so area placement applies.
	 */
	final void addText(int textColor, int bgColor, int align, int speed, String text) {
	    TextBlock block = new TextBlock();
	    block.font = MainMidlet.midlet.canvas.smallFont;
	    block.init(textColor, bgColor, speed, align, text);
	    addBlock(block);
	}
	
	/**
	 * The last element of the current group must be a text block element (type 12), otherwise the
	 * cast fails.
	 */
	public final void appendText(String text) {
	    final Cell group = currentGroup();
	    final Element e = group.last();
	    final TextBlock block = (TextBlock) e.payload;
	    block.append(text);
	}

	/**
	 * Unlike addLinkText, this keeps newline characters so wrapText can honour them when
	 * keepNewlines is set. rawText is stored so that measureGroup can rebuild text from it through
	 * Settings.resolve on every layout.
	 */
	final Element appendToLastText(String text, String raw) {
	    String trimmed = "";
	    for (int i=0; i < text.length(); ++i) {
		    char c = text.charAt(i);
		    if ((c != '\r') && (c != '\t')) {
		    	trimmed = new StringBuffer().append(trimmed).append(c).toString();
		    }
	    }
	    final Cell group = currentGroup();
	    final Element e = group.last();
	    e.text = trimmed.replace('\r', ' ');
	    e.rawText = raw;
	    return e;
	}
	
	/**
	 * Adds an unmeasured text element (type 2) that carries colour, newline handling, weight and
	 * alignment; its text is filled in afterwards through appendToLastText.
	 */
	final void addBreak(int color, boolean keepNewlines, boolean bold, int align) {
	    addElement(new Element(2, color, keepNewlines, bold, align));
	}

	/**
	 * Prepares a built page for display: further adds go to the root again, and the background
	 * image and any unloaded images in the header, footer and body start loading. Image links
	 * missing either state are reloaded and changed form inputs are reset. Selection, scroll and
	 * contentHeight are then cleared, which forces the next measure to lay the page out again.
	 */
	final void activate() {
	    groupStack.removeAllElements();
	    groupStack.push(root);
	    if (backgroundImage != null) {
	    	backgroundImage.startLoad();
	    }
	    for (int i=0; i < header.elements.size(); ++i) {
	    	final Element aHeader = header.elementAt(i);
	    	if (aHeader.type == 1) {
	    		if (((PageImage) aHeader.payload).getImage() == null) {
	    			((PageImage) aHeader.payload).startLoad();
	    		}	    			
	    	}
	    }	    
	    for (int i=0; i < footer.elements.size(); ++i) {
	    	final Element aFooter = footer.elementAt(i);
	    	if (aFooter.type == 1) {
	    		if (((PageImage) aFooter.payload).getImage() == null) {
	    			((PageImage) aFooter.payload).startLoad();
	    		}	    			
	    	}
	    }
	    for (int i=0; i < links.size(); ++i) {
	    	final Element aLink = getLinkElement(i);
	    	if (aLink.type == 1) {
	    		if (((PageImage) aLink.payload).getImage() == null) {
	    			((PageImage) aLink.payload).startLoad();
	    		}	    			
	    	}
	    	else {
	    		if (aLink.type == 6) {
	    			ImageLink imageLink = (ImageLink) aLink.payload;
	    			if ((imageLink.getImage(false) == null) || (imageLink.getImage(true) == null)) {
	    				imageLink.reload();
	    			}
	    		}
	    		else {
	    			if (aLink.type == 8) {
	    				FormInput input = (FormInput) aLink.payload;
	    				if (input.isDirty())
	    					input.reset();
	    			}
	    		}
	    	}
	    }
	    selectedIndex = -1;
	    this.contentHeight = 0;
		scrollY = 0;
	    // One flag per links entry; the page must not gain links after this point, or later
	    // indexes would fall outside the array.
	    this.linkSelected = new boolean[this.links.size()];
	    for ( int i = 0; i < this.linkSelected.length; ++i)
	    {
	      this.linkSelected[i] = false;
	    }
	    // setSelectedIndex takes a links index, so the first selectable entry is turned into the
	    // links index it stores.
	    if (this.selectable.size() > 0) {
	    	this.setSelectedIndex(((Integer) this.selectable.elementAt(0)).intValue());
	    }
	    activated = true;
	}
	
	/**
	 * For each body image it waits, sleeping 50 ms between checks, until PageImage.loading is
	 * false (removePendingImage clears it once pending is empty), then empties the shared static
	 * cache and pending lists before releasing that image. Image links are released without
	 * waiting.
	 */
	final void deactivate() {
		for (int i=0; i < links.size(); ++i) {
			Element aLink = getLinkElement(i);
			if (aLink.type == 1) {
				while (PageImage.loading) {
					Thread.yield();
					try {Thread.sleep(50);} catch (InterruptedException e) {}
				}
				PageImage.cache.removeAllElements();
				PageImage.pending.removeAllElements();
				((PageImage) aLink.payload).release();
			    
			} else  {
				if (aLink.type == 6) {
					((ImageLink) aLink.payload).release();
				}
			}
		}
		// Only a request to the VM to collect the images just released.
		System.gc();
	}
	
	// Turns measured text (3) and links (5) back into their unmeasured types (2, 4).
	private static void clearGroup(Cell group)
	{
		for (int i=0; i< group.elements.size(); i++) {
			Element element = group.elementAt(i);
			if (element.type == 3) {
				element.type = 2;
				((Vector) element.payload).removeAllElements();
				element.payload = null;
			}
			else if (element.type == 5) {
				element.type = 4;
				((Vector) element.payload).removeAllElements();
				element.payload = null;
			}
		}
	}
	
	/**
	 * Undoes measurement in the header, footer and body so their text is wrapped again. It leaves
	 * contentHeight and activated alone, so measure lays the page out again only if one of those
	 * also calls for it.
	 */
	public final void reset() {
		clearGroup(header);
		clearGroup(footer);
		for (int i=0; i < links.size(); ++i) {
			Element aLink = getLinkElement(i);
			if (aLink.type == 3) {
				aLink.type = 2;
				((Vector) aLink.payload).removeAllElements();
				aLink.payload = null;
			}
			else if (aLink.type == 5) {
				aLink.type = 4;
				((Vector) aLink.payload).removeAllElements();
				aLink.payload = null;
			}
		}
	}
	
	/**
	 * Combines reset with releasing images: it empties the shared PageImage cache and pending
	 * lists for each body image, releases image links, and clears the selection. Unlike
	 * deactivate, it does not wait for loads in progress.
	 */
	final void release(boolean deactivate) {
		clearGroup(header);
		clearGroup(footer);
		for (int i=0; i < links.size(); ++i) {
			Element aLink = getLinkElement(i);
			if (aLink.type == 1) {
				PageImage.cache.removeAllElements();
				PageImage.pending.removeAllElements();
				((PageImage) aLink.payload).release();
				
			} else  {
				if (aLink.type == 6) {
					((ImageLink) aLink.payload).release();
				}
				else if (aLink.type == 3) {
					aLink.type = 2;
					((Vector) aLink.payload).removeAllElements();
					aLink.payload = null;
				}
				else if (aLink.type == 5) {
					aLink.type = 4;
					((Vector) aLink.payload).removeAllElements();
					aLink.payload = null;
				}				
			}
		}
		selectedIndex = -1;
		System.gc();
	}
	
	/**
	 * Fills the group's background, then paints its elements. A fill below 0 falls back to
	 * defaultFill, and a result still below 0 paints nothing. For the table that holds focus, a
	 * selected cell (mode 1) or a cell in the current row (mode 3) is filled with table.selectedFill
	 * instead. Content is offset by half the unused height, plus valign 6 (bottom) or 3 (centre)
	 * against the given height. Example: height 40 and group height 30 with valign 3 shift it by
	 * 5. ySkip and skipY apply only when renderOnly is set.
	 */
	public final int paintGroup(Graphics g, Cell group, int height, int xOffset, int yOffset, boolean doClip, boolean renderOnly, int ySkip, int skipY) {
		// When renderOnly is not set, both skip values are forced to 0, so ySkip shifts nothing
		// below.
		if (!renderOnly) {
			ySkip = 0;
			skipY = 0;
		}
	    int group_height = (group.height - group.contentHeight) / 2;
	    int valign_offset = 0;
	    if (group.valign == 6) {
	    	valign_offset = height - group.height;
	    }
	    else if (group.valign == 3) {
	    	valign_offset = (height - group.height) / 2;
	    }
		boolean cellSelected = false;
	    LinkRef selectedRef = null;
	    if (selectedIndex >= 0) {
	    	selectedRef = (LinkRef) links.elementAt(selectedIndex);
	    }
	    // Only a table (type 11) whose owner is the focused form can show a selected cell; any
	    // other group keeps its normal fill.
	    if ((group.owner != null) && (this.focusedForm == group.owner) && (group.owner.type == 11)) {
	    	final TableNavigator table = (TableNavigator)group.owner;
	        if (table.mode == 1) {
	        	if (selectedRef != null) {
	        		if (selectedRef.group == group) {
	        			cellSelected = true;
	        		}
	        		selectedRef.group.elementAt(selectedRef.index);
	        	}
	        } else if (table.mode == TableNavigator.MODE_ROW) {
	        	// In MODE_ROW, every cell of the table's current row counts as selected, so the
	        	// whole row is filled with selectedFill.
	        	Row row = (Row) table.rows.elementAt(table.rowIndex);
	        	if (row != null) {
	        		for (int i=0; (i < row.cellCount) && (cellSelected == false); ++i) {
	            		if (group == row.cells[i]) {
	            			cellSelected = true;
	            		}
	        		}	        		
	        	}
	        }
	    }

	    int fill = group.fill;
	    if (fill < 0) {
	    	fill = this.defaultFill;
	    }
	    // In a focused table, only modes 1 and MODE_ROW paint a background; in other modes the
	    // cell is not filled at all, not even with its normal fill.
	    if ((group.owner != null) && (this.focusedForm == group.owner) && (group.owner.type == 11)) {
	    	TableNavigator table = (TableNavigator) group.owner;
	    	if (cellSelected) {
	    		fill = table.selectedFill;
	    	}
	    	if ((table.mode == 1) || (table.mode == TableNavigator.MODE_ROW)) {
	    		if (fill >= 0) {
	        	    g.setColor(fill);
	        	    // The fill uses the height the caller passed, such as a table row's height, so
	        	    // every cell in a row is filled to the same depth.
	        	    g.fillRect(group.x + xOffset, -ySkip + group.y + yOffset, group.width, height);
	    		}
	    	}
	    } else {
	    	if (fill >= 0) {
	    	    g.setColor(fill);
	    	    g.fillRect(group.x + xOffset, -ySkip + group.y + yOffset, group.width, height);
	    	}
	    }
		// Moves the running link index past the container's own element so the first child gets
		// the next links index; it is taken back after the children are painted.
		++nesting;
	    int result = paintElements(g, group, xOffset, group_height + valign_offset + yOffset, doClip, renderOnly, ySkip, skipY);
		--nesting;
	    return result;
	  }
	
	  /**
	   * Paints the group's elements in order and returns the y just below the last one painted,
	   * or, for a child cell or table, the bottom that paintGroup returned. The selected element
	   * is found through selectedIndex so that it can be compared by identity with each element.
	   */
	  private int paintElements(Graphics g, Cell group, int xOffset, int yOffset, boolean doClip, boolean renderOnly, int ySkip, int skipY) {
			Element selectedElement = null;
		    int containerHeight = group.y + yOffset;
		    Font f = g.getFont();
		    LinkRef selectedRef;
		    if ((selectedIndex >= 0) && ((selectedRef = (LinkRef) links.elementAt(selectedIndex)) != null)) {
		        selectedElement = selectedRef.group.elementAt(selectedRef.index);
		      }
		      for (int i=0; i < group.elements.size(); ++i) {
		        boolean selectElement = false;
		        Element element = group.elementAt(i);
		        if (element == selectedElement) {
		      	  selectElement = true;
		        }
		        if (element.type == 10) {
		        	Cell childCell = (Cell)element.payload;
		            // A child cell (type 10) is painted with its element's measured height as
		            // available height, shifted right by this group's x.
		            containerHeight = paintGroup(g, childCell, element.height, xOffset + group.x, yOffset, doClip, renderOnly, ySkip, skipY);
		        } else if (element.type == 11) {
		            final TableNavigator table = (TableNavigator)element;
		            Row row = null;
		            // Every cell of every row is painted with the row's height, so cells in one
		            // row share a fill height; cells carry their own x and y from measureTable.
		            for (int i_row=0; i_row < table.rows.size(); ++i_row) {
		            	row = (Row) table.rows.elementAt(i_row);
		            	for (int x=0; x < row.cellCount; ++x) {
		            		Cell cell = (row.cells[x]);
		            		containerHeight = paintGroup(g, cell, row.height, xOffset + group.x, yOffset, doClip, renderOnly, ySkip, skipY);
		            	}
		            }
		        } else {
		      	  // The element's links index, since nesting has advanced once per element painted
		      	  // before it.
		      	  int localNesting = nesting;
		      	  int y_offset = renderOnly ? -ySkip + yOffset : yOffset;
	      		  int x = group.x + element.x + xOffset;
	      		  int y = group.y + element.y + y_offset;
		      	  Font font = f;
		      	  // Example: a loaded image 30 px high sets element.height to 35; until it loads,
		      	  // the PageImage's stated height plus 5 is used instead.
		      	  if (element.type == 1) {
		      		  PageImage imageContainer = (PageImage) element.payload;
	      	    	  Image image = imageContainer.getImage();
	      	    	  if (image != null) {
	      	    		  g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	      	    		  y += (image.getHeight() + 5);
	      	    		  element.height = image.getHeight() +5;
	      	    	  }
	      	    	  else {
	      	    		  y += (imageContainer.getHeight() + 5);
	      	    		  element.height = imageContainer.getHeight() +5;
	      	    	  }
		      	  } else {
			      	  // Measured text (type 3) draws one stored line after another. Bold elements
			      	  // use the bold small font, others the plain small font; the lines come from
			      	  // the payload written during measure.
			      	  if (element.type == 3) {
			      		  int x_start = x;
			      		  int y_start = y;
			      		  g.setColor(element.color);
			      		  if (element.bold) {
			      			  font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			      		  } else { 
			      			  if (element.type == 3) {
			      				  font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			      			  }
			      		  }
			      		  g.setFont(font);
			      		  for (int string_z=0; string_z < ((Vector) (element.payload)).size(); ++string_z) {
			      			  final String located_str = (String) ((Vector) element.payload).elementAt(string_z);
			      			  // With rects, each line starts at its own rect's x, which
			      			  // measureGroup set for alignment; without them, the first line
			      			  // starts at the element's x.
			      			  if (element.rects != null) {
			      				  Rect rect = (Rect)element.rects.elementAt(string_z);
			      				  x_start = group.x + rect.x + xOffset;
			      			  }
			      			  switch (element.align) {
			      			  default:
			      				  g.drawString(located_str, x_start, y_start, Graphics.TOP | Graphics.LEFT);
			      				  break;
			      			  // Alignment 4 justifies the line: spaces are inserted until its
			      			  // width reaches maxWidth minus one space. Example: with a group
			      			  // width of 104, maxWidth is 100, and with a space 3 px wide padding
			      			  // goes on while the line is narrower than 97 px. One-character lines
			      			  // are drawn without padding.
			      			  case 4:
			      				  String strTmp = located_str;
			      				  int maxWidth = group.width - 4;
			      				  if (located_str.length() != 1) {
			      					  int occurrence = -1;
			      					  boolean whiteSpFlag = true;
			      				  	  int strTmpWth = font.stringWidth(strTmp);
			      				  	  int wthSpace = font.stringWidth(" ");
			      					  while (strTmpWth < (maxWidth - wthSpace)) {
			      						  if (whiteSpFlag) {
			      							  // finding occurrence of whitespace and appending another whitespace 
			      							  // till it consume all free space.
			      							  occurrence = strTmp.indexOf(' ', occurrence);
			      							  if (occurrence != -1) {
			      								  String delim1 = strTmp.substring(0, occurrence);
			      								  String delim2 = strTmp.substring(occurrence);
				      							  // Inserting whitespace for justifying
			      								  strTmp = delim1 + " " + delim2;
			      								  // Skips past the space just inserted and the one
			      								  // found, so the next search finds the next word gap.
			      								  occurrence += 2;
			      							  }
			      							  else {
			      								  // no more word gaps: continue spreading spaces between characters
			      								  occurrence = 1;
			      								  whiteSpFlag = false;
			      							  }
			      						  }
			      						  else {
			      							  // inserting a space after every character, restarting at the end
			      							  String delim1 = strTmp.substring(0, occurrence);
			      							  String delim2 = strTmp.substring(occurrence);
			      							  strTmp = delim1 + " " + delim2;
			      							  occurrence += 2;
			      							  // After a pass over every character, the next round
			      							  // goes back to looking for word gaps.
			      							  if (occurrence >= strTmp.length()) {
			      								  whiteSpFlag = true;	      								  
			      							  }
			      						  }
				      					  strTmpWth = font.stringWidth(strTmp);
				         				  wthSpace = font.stringWidth(" ");
			      					  }
			      				  }
			      				  g.drawString(strTmp, x_start, y_start, Graphics.TOP | Graphics.LEFT);
			      				  break;
			      			  }
			      			  
			      			  // Further lines start one font height lower, at group.x plus nextX,
			      			  // which measureGroup set for continuation lines.
			      			  y_start += g.getFont().getHeight();
			      			  x_start = group.x + element.nextX;
			      		  }
			      		  // The height comes from the lines actually drawn; aligned elements
			      		  // (align not 0) leave a 5 px gap below.
			      		  element.height = y_start - y;
			      		  if (element.align != 0)
			      			  y_start += 5;
			      		  y = y_start;
			      	  } else {
			  	      	// Measured links (type 5) are drawn by paintLink, which looks the element
			  	      	// up by localNesting, so this works only while nesting matches the
			  	      	// element's links position.
			  	      	if (element.type == 5) {
			  	      		paintLink(g, group, y_offset, localNesting, selectElement);
			  	      		y += element.height;
			  	      		if (element.align != 0)
			  	      			y += 5;
			  	      	} else {
			      	  	  if (element.type == 6) {
			      	  		paintLink(g, group, y_offset, localNesting, selectElement);
			      	  		y += element.height;
				      		if (element.align != 0)
				      			y += 5;
			      	  	  } else {
			      	    	  if (element.type == 8) {
			      	    		paintLink(g, group, y_offset, localNesting, selectElement);
			      	    		y += element.height;
			      	    		if (element.align != 0)
			      	    			y += 5;
			      	    	  } else {
			      	      		// Input fields of type 0 add one font height below, matching the
			      	      		// extra line measureGroup reserves for a labelled field.
			      	      		if (element.type == 9) {
			      	      			paintLink(g, group, y_offset, localNesting, selectElement);
			      	      			y += element.height;
			  	  	      			if (element.align != 0)
		  	  	      					y += 5;
			      	      			InputField input = (InputField) element.payload;
			      	      			if (input.getType() == 0) {
			      	            		y += input.getFont().getHeight();
			      	      			}
			      	      		} else {
			      	      			if (element.type == 12) {
			        		          final TextBlock block = (TextBlock) element.payload;
			        		          // Text blocks are drawn at x 0 whatever the group's x.
			        		          block.draw(g, 0, y);
			        		          y += block.height;
			      	      			}
			      	      		}
			      	  	  }
			      	    }
			  	      	}
			          }
			      }
		      	  containerHeight = y;
		        }
		        // The drawing y had ySkip subtracted, so adding it back gives the bottom in
		        // unskipped coordinates.
		        if (renderOnly) {
		        	containerHeight += ySkip;
		        }
		        // Advances the running link index for the next element, including after
		        // containers, to match the order in which addElement gave indexes.
		        nesting++;
		      }
		      return containerHeight;
		  }

	  /**
	   * Starts the link index at 0 so the root's first element matches links index 0. Only the
	   * root is painted here; skipY becomes paintElements' ySkip and previousY its skipY.
	   */
	  final int paint(Graphics g, int height, int yStart, boolean doClip, boolean isRenderedOnly, int skipY, int previousY) {
		    g.setColor(this.textColor);
		    this.nesting = 0;
		    int result = paintElements(g, this.root, 0, yStart, doClip, isRenderedOnly, skipY, previousY);
		    return result;
		  }

		/**
		 * Returns how many leading characters fit in maxWidthInPixel. The result is the index
		 * before the first prefix that is too wide, but at least 1, so that a line narrower than
		 * one character still takes a character and wrapping ends. If every prefix fits, the full
		 * length is returned.
		 */
		static int fitLength(Font font, String text, int maxWidthInPixel) {
			// Example: if "a", "ab" and "abc" are 5, 10 and 15 px wide and the limit is 12, the
			// prefix of length 3 is the first that is too wide, so 2 is returned. The empty prefix
			// tested first always fits.
			int len = 0;
		    for (len=0; len < text.length(); ++len) {
		    	if (font.substringWidth(text, 0, len) > maxWidthInPixel) {
		    		return Math.max(len - 1, 1);
		    	}
		    }
		    return len;
		  }

	  /**
	   * The group's y is placed relative to the given element's y plus the offset. Its height
	   * grows to its content but never shrinks, and layoutHeight follows only when it grows.
	   * Example: height 20 with content 35 gives 35; height 50 with content 35 stays 50.
	   */
	  private int measureGroupAt(Font font, Cell group, Element position, int yPosition) {
			group.y = (position.y + yPosition);
		    group.contentHeight = measureGroup(font, group);   
		    if (group.height < group.contentHeight) {
		    	group.height = group.contentHeight;
		        group.layoutHeight = group.height;
		      }
		    return group.height;
	  }
	  /**
	   * Each cell is measured at the table's y plus the height of the rows above it. A row is as
	   * tall as its tallest cell, and every cell in the row gets that as layoutHeight. Example: a
	   * row with cells of 20 and 30 followed by a row with a 15 px cell makes rows 30 and 15 and a
	   * table 45 px high.
	   */
	  private int measureTable(Font font, Element e) {
		    int table_y = 0;
		    TableNavigator table = (TableNavigator) e;
		    for (int row_i =0; row_i < table.rows.size(); ++row_i) {
		    	int row_max_ht = 0;
		    	Row aRow = (Row) table.rows.elementAt(row_i);
			    for (int cellInx=0; cellInx < aRow.cellCount; ++cellInx) {
			    	Cell cellObj = aRow.cells[cellInx];
			    	measureGroupAt(font, cellObj, table, table_y);
			    	if (cellObj.height > row_max_ht) {
			    		row_max_ht = cellObj.height;
			    	}
			    }
	    	    aRow.height = row_max_ht;
	    	    for (int i=0; i < aRow.cellCount; ++i) {
			    	Cell cellObj = aRow.cells[i];
			    	cellObj.layoutHeight = aRow.height;
	    	    }
	    	    table_y += aRow.height;
		    }
		    table.height = table_y;
		    return table_y;
	  }
	  /**
	   * Lays out the group's elements in order: current_y_pos moves down as elements are placed,
	   * and prev_element lets an element with align 0 sit beside the one before it. The returned
	   * height is current_y_pos after the last element that updated it. Coordinates are relative
	   * to the group; absoluteY adds the group's y.
	   */
	  private int measureGroup(Font group_font, Cell group)
		{
		    int current_y_pos = 0;
		    int cumulative_width = group.width;
		    int group_height = 0;
		    Element prev_element = null;
		    
		    for (int i=0; i < group.size(); ++i) {
		        Element cElem = group.elementAt(i);
		        // Measured text and links (3, 5) keep their wrapped height; every other element is
		        // measured again from 0.
		        if ((cElem.type != 3) && (cElem.type != 5))
		          cElem.height = 0;
		        cElem.y = current_y_pos;
		        cElem.x = 0;
		        cElem.right = cumulative_width;

		        // Text with a raw source is resolved again on every layout, so settings changed
		        // since the last measure show up.
		        if (cElem.rawText != null) {
		        	cElem.text = Settings.resolve(cElem.rawText);
		        }

		        // Child cell (type 10): measured at the element's y. With align 0 it sits beside
		        // the previous element, with a 4 px gap, if the previous one is not right-aligned
		        // (2) and it fits; otherwise it starts below the previous element. Aligns 1, 2 and
		        // 3 put it on the left, on the right, or centred.
		        if (cElem.type == 10) {
		      	  Cell image_container = (Cell) cElem.payload;
		            cElem.height = measureGroupAt(group_font, image_container, cElem, 0);
		            cElem.x = 0;
		            cElem.right = group.width;
		            switch (cElem.align) {
		            case 0:
		              if ((prev_element != null) && (prev_element.align != 2)) {
		            	  // Example: previous right edge 100, cell width 50 and group width 176
		            	  // give 150 < 176, so the cell starts at x 104 on the previous element's
		            	  // y.
		            	  if (prev_element.right + image_container.width < cumulative_width) {
		            		  cElem.x = prev_element.right + 4;
		            		  cElem.right = cElem.x + image_container.width;
		            		  cElem.y = prev_element.y;
		            		  break;
		            	  }
		            	  cElem.y = prev_element.y + prev_element.height;
		              }
		              cElem.x = 0;
		              cElem.right = image_container.width;
		              current_y_pos = cElem.y + cElem.height;
		              break;
		            case 1:
		              cElem.x = 0;
		              cElem.right = image_container.width;
		              current_y_pos = cElem.y + cElem.height;
		              break;
		            case 2:
		                cElem.x = cumulative_width - image_container.width;
		                cElem.right = cumulative_width;
		                current_y_pos =  cElem.y + cElem.height;
		                break;
		            case 3:
		                cElem.x = (cumulative_width - image_container.width) / 2;
		                cElem.right = cElem.x + image_container.width;
		                current_y_pos =  cElem.y + cElem.height;
		                break;
		            default:
		                break;
		            }

		            image_container.x = cElem.x;
		            image_container.y = cElem.y;
		            // For child cells the next element always starts below this one, even after an
		            // inline placement.
		            current_y_pos = cElem.y + cElem.height;
		        }
		        else if (cElem.type == 11)
		        {
		            // Tables follow the same placement as child cells, using totalSize as width;
		            // layoutColumns runs once x is chosen, and tables whose type is not 0 also get
		            // touch areas.
		            final TableNavigator table = (TableNavigator) cElem;
		            cElem.height = measureTable(group_font, cElem);
		            switch (cElem.align) {
		            case 0:
		              if ((prev_element != null) && (prev_element.align != 2)) {
		            	  if (prev_element.right + table.totalSize < cumulative_width)
		            	  {
		            		  cElem.x = prev_element.right + 4;
		            		  cElem.right = cElem.x + table.totalSize;
		            		  cElem.y = prev_element.y;
		            		  break;
		            	  }
		            	  cElem.y = (prev_element.y + prev_element.height);
		              }
		              cElem.x = 0;
		              cElem.right = table.totalSize;
		              break;
		            case 1:
		              cElem.x = 0;
		              cElem.right = table.totalSize;
		              break;
		            case 2:
		              cElem.x = cumulative_width - table.totalSize;
		              cElem.right = cumulative_width;
		              break;
		            case 3:
		              cElem.x = (cumulative_width - table.totalSize)/ 2;
		              cElem.right = cElem.x + table.totalSize;
		              break;
		            default:
		              break;
		            }
		            table.layoutColumns();

		            if (table.type != 0) {
		            	addTableAreas(table);
		            }
		            current_y_pos =  cElem.y + cElem.height;
		        }
		        else if ((cElem.type == 1) || (cElem.type == 6)) {
		            PageImage image;
		            Image img;
		            if (cElem.type == 6) {
		                ImageLink link = (ImageLink) cElem.payload;
		                img = (image = link.getPageImage(true)).getImage();
		            }
		            else {
		            	img = (image = (PageImage) cElem.payload).getImage();
		            }
		            // An image that has not loaded and has no stated size takes no width and adds
		            // only a 5 px gap.
		            if ((img == null) && (image.getWidth() <= 0) && (image.getHeight() <= 0)) {
		                cElem.x = 0;
		                cElem.right = 0;
		                current_y_pos += 5;
		            } else {
		          	    cElem.height = image.getHeight();
			            switch (cElem.align) {
			              case 0:
				            if ((prev_element != null) && (prev_element.align == 0)) {
				            	if (prev_element.right + image.getWidth() < cumulative_width) {
				            		cElem.x = prev_element.right + 4;
				            		cElem.right = cElem.x + image.getWidth();
				            		cElem.y = prev_element.y;
				            		// An inline image leaves current_y_pos where it was, so the
				            		// next element measures from the same row.
				            		break;
				            	}
				            	cElem.y = (prev_element.y + prev_element.height);
					         }
			                cElem.x = 0;
			                cElem.right = image.getWidth();
			                current_y_pos =  cElem.y + cElem.height;
			                break;
			              case 1:
				            cElem.x = 0;
				            cElem.right = image.getWidth();
			                current_y_pos =  cElem.y + cElem.height;
				            break;
			              case 2:
				            cElem.x = cumulative_width - image.getWidth();
				            cElem.right = cumulative_width;
			                current_y_pos =  cElem.y + cElem.height;
				            break;
			              case 3:
				            cElem.x = (cumulative_width - image.getWidth()) / 2;
				            cElem.right = cElem.x + image.getWidth();
			                current_y_pos =  cElem.y + cElem.height;
				            break;
			              default:
				            break;
				            } //switch
		          }
		        }
		        else if ((cElem.type == 2) || (cElem.type == 4)) {
		          if ((cElem.isHidden()) && ((cElem.text == null) || (cElem.text.length() == 0))) {
		            cElem.y = current_y_pos;
		            continue;
		          }
		            // Only the group's first element gets a 5 px top margin.
		            if (i == 0)
		              current_y_pos += 5;
		            String text = cElem.text;
		            cElem.y = current_y_pos;
		            // An element with no text is not wrapped and stays unmeasured, but becomes the
		            // placement anchor for the next element at x 4.
		            if ((text == null) || (text.length() == 0)) {
		              if (cElem.align != 0)
		                current_y_pos += 5;
		              cElem.x = 4;
		              cElem.nextX = cElem.x;
		              cElem.right = (cumulative_width - 4);
		              cElem.y = current_y_pos;
		              cElem.absoluteY = (cElem.y + group.y);
		              group_height = current_y_pos;
		              prev_element = cElem;
		              continue;
		            }
		            	
		            if (cElem.align == 0) {
		              if ((prev_element != null) && (prev_element.align == 0)) {
		                // After an image, text starts 4 px to its right on the image's row if at
		                // least 20 px remain; otherwise it keeps x 0 and the full width from the
		                // reset at the top of the loop.
		                if (prev_element.type == 1) {
		                  if (prev_element.right < cumulative_width - 20) {
		                    cElem.x = (prev_element.right + 4);
		                    cElem.nextX = cElem.x;
		                    cElem.right = (cumulative_width - 4);
		                    cElem.y = prev_element.y;
		                  }
		                } else {
		                  // After text, this text goes on 3 px after the last line's end on that
		                  // line; past width minus 14 it moves to x 4 one font height lower.
		                  // Example: width 176 and a lastRight of 165 give x 168 > 162, so it
		                  // starts at x 4 on the next line.
		                  cElem.x = (prev_element.lastRight + 3);
		                  cElem.y = prev_element.lastY;
		                  if (cElem.x > cumulative_width - 4 - 10) {
		                    cElem.x = 4;
		                    cElem.y += group_font.getHeight();
		                  }
		                  // Continuation lines of inline text start at x 4, not at the inline
		                  // start.
		                  cElem.nextX = 4;
		                  cElem.right = (cumulative_width - 4);
		                }
		              } else {
		                cElem.x = 4;
		                cElem.right = (cumulative_width - 4);
		                cElem.nextX = cElem.x;
		                cElem.y = current_y_pos;
		              }
		            } else {
		              cElem.x = 4;
		              cElem.nextX = cElem.x;
		              cElem.right = (cumulative_width - 4);
		              cElem.y = current_y_pos;
		            }
		            // The first line may be narrower when inline; wrapText uses right minus nextX
		            // for the lines after it.
		            int str_wrap_width = cElem.right - cElem.x;
		            Vector wrapped_strings = wrapText(cElem, str_wrap_width);
		            // A single line that follows an inline input of type 0, 6 or 1 takes the
		            // input's y as its last line's y, so the next inline element continues on the
		            // input's row.
		            if ((wrapped_strings.size() == 1) && (cElem.align == 0) && (prev_element != null) && (prev_element.type == 8) && (prev_element.align == 0) && ((((FormInput) prev_element.payload).inputType == 0) || (((FormInput) prev_element.payload).inputType == 6) || (((FormInput) prev_element.payload).inputType == 1)))
		            {
		              cElem.lastY = prev_element.y;
		            }
		            // Every line rect is first moved to the element's x, then right-aligned (2) or
		            // centred (3) within the group. Example: width 176 and a 60 px line give x 116
		            // when right-aligned and 58 when centred.
		            if (cElem.rects != null) {
		              for (int za = 0; za < cElem.rects.size(); ++za) {
		                Rect rect = (Rect) cElem.rects.elementAt(za);
		                rect.x = cElem.x;
		                switch (cElem.align) {
		                case 2:
		                  rect.x = (cumulative_width - rect.width);
		                  break;
		                case 3:
		                  rect.x = ((cumulative_width - rect.width) / 2);
		                  break;
		                default:
		                  break;
		                }
		              }
		            }
		            current_y_pos =  cElem.y + cElem.height;
		            // A single line's right edge shrinks to where the text ends, and its one rect
		            // moves into x and right; with rects null, paint starts the line at the
		            // element's x.
		            if (wrapped_strings.size() == 1) {
		              cElem.right = cElem.lastRight; // right edge of the single line
		              if (cElem.rects != null)
		              {
		                Rect stitch_rect = (Rect) cElem.rects.elementAt(0);
		                cElem.x = stitch_rect.x;
		                cElem.right = (stitch_rect.x + stitch_rect.width);
		                cElem.rects = null; // free unneeded wrap rects
		              }
		            }
		            // Text on the same row as a taller inline element before it takes that height,
		            // so the next row starts below both.
		            if ((prev_element != null) && (prev_element.height > cElem.height) && (prev_element.align == 0) && (cElem.align == 0) && (cElem.y == prev_element.y)) {
		              cElem.height = prev_element.height;
		              current_y_pos =  cElem.y + cElem.height;
		            }
		            if (cElem.align != 0)
		              current_y_pos += 5;
		            // The type change marks the element as measured; later layouts only move past
		            // it until reset, release or clearGroup turns it back.
		            cElem.setLines(wrapped_strings);
		            if (cElem.type == 2) {
		              cElem.type = 3;
		            }
		            else {
		              cElem.type = 5;
		            }
		        } else if ((cElem.type == 3) || (cElem.type == 5)) {
			                current_y_pos = cElem.y + cElem.height;
			                if (cElem.align != 0)
			                  current_y_pos += 5;
		        } else if (cElem.type == 12) {
		                // Text blocks span the whole group width and report their own height.
		                TextBlock block = (TextBlock) cElem.payload;
		                cElem.height = block.measure();
	                    cElem.x = 0;
	                    cElem.right = group.width;
		                current_y_pos = cElem.y + cElem.height;
		          }
		          else
		            if (cElem.type == 8) {
		                // The input's width is the larger of its width and height values.
		                int inputWidth = 0;
		                FormInput input = (FormInput) cElem.payload;
		                if (input.inputWidth > input.inputHeight)
		                  inputWidth = input.inputWidth;
		                else
		                  inputWidth = input.inputHeight;

		                switch (cElem.align) {
		                case 0:
		                  if ((prev_element != null) && (prev_element.align == 0))
		                  {
		                    // Beside an image or another input, the input starts 3 px after it on
		                    // the same row; after text, it continues after the text's last line.
		                    if ((prev_element.type == 1) || (prev_element.type == 8)) {
		                      cElem.x = (prev_element.right + 3);
		                      cElem.nextX = cElem.x;
		                      cElem.right = (cElem.x + inputWidth);
		                      cElem.lastRight = cElem.right;
		                      cElem.y = prev_element.y;
		                    } else {
		                      cElem.x = (prev_element.lastRight + 3);
		                      cElem.y = prev_element.lastY;
		                      // An inline input that would pass the group width moves to x = 4.
		                      // Its y becomes the previous element's bottom plus 5.
		                      if (cElem.x + inputWidth > cumulative_width) {
		                        cElem.x = 4;
		                        cElem.y = prev_element.y + prev_element.height + 5;
		                      }
		                      cElem.nextX = cElem.x;
		                      cElem.right = (cElem.x + inputWidth);
		                      cElem.lastRight = cElem.right;
		                    }
		                  } else {
		                    cElem.x = 4;
		                    cElem.right = (cElem.x + inputWidth);
		                    cElem.lastRight = cElem.right;
		                  }
		                  break;
		                case 2:
		                  // Right alignment (2) and centring (3) apply only to input types 0, 1
		                  // and 6; any other type spans the group less 4 px on each side.
		                  switch (input.inputType) {
		                  case 0:
		                  case 1:
		                  case 6:
		                    cElem.x = (cumulative_width - 4 - inputWidth);
		                    cElem.right = (cElem.x + inputWidth);
		                    break;
		                  default:
		                    cElem.x = 4;
		                    cElem.right = (cumulative_width - 4);
		                    break;
		                  }
		                  break;
		                case 3:
		                  switch (input.inputType) {
		                  case 0:
		                  case 1:
		                  case 6:
		                    cElem.x = (cumulative_width - inputWidth) / 2;
		                    cElem.right = (cElem.x + inputWidth);
		                    break;
		                  default:
		                    cElem.x = 4;
		                    cElem.right = (cumulative_width - 4);
		                    break;
		                  }
		                  break;
		                default:
		                  cElem.x = 4;
		                  cElem.right = (cumulative_width - 4);
		                  break;
		                }
		                cElem.nextX = cElem.x;
		                // The input's own measure gives its height, and 3 px are added below it.
		                current_y_pos = cElem.y + input.measure(cElem, cumulative_width);
		                current_y_pos += 3;
		            }else
			            if (cElem.type == 9) {
			                cElem.x = 4;
			                cElem.right = (cumulative_width - 4);
			                cElem.nextX = cElem.x;
			                InputField m_field = (InputField) cElem.payload;
			                current_y_pos = cElem.y + m_field.measureHeight(cElem);
			                // A type 0 field with a non-empty label reserves one more font height,
			                // matching what paintElements adds.
			                if ((m_field.getType() == 0) && (m_field.getLabel() != null) && (m_field.getLabel().length() > 0)) {
				                current_y_pos += m_field.getFont().getHeight();
			                }
			                current_y_pos += 5;
			          }
		        group_height = current_y_pos;
		        prev_element = cElem;
		        // Cached page-level y of the element within this group's coordinate frame.
		        cElem.absoluteY = (cElem.y + group.y);
		      }
		      return group_height;
		    }

		    /**
		     * Returns the cached height unless the page was activated, a pending target was set,
		     * or nothing was measured yet. Otherwise it clears the table areas, lays out the root
		     * at 0,0 with the given width, then measures the header and footer with their current
		     * widths, copying heights into the page fields and each cell's contentHeight.
		     */
		    final int measure(Font font, int maxWidth) {
		      if ((this.contentHeight > 0) && (!this.activated))
		      {
		        return this.contentHeight;
		      }
		      this.areas.removeAllElements();
		      this.activated = false;
		      this.root.x = 0;
		      this.root.y = 0;
		      this.root.width = maxWidth;
		      this.root.height = measureGroup(font, this.root);
		      this.contentHeight = this.root.height;
		      this.header.height = measureGroup(font, this.header);
		      this.header.contentHeight = this.header.height;
		      this.headHeight = this.header.height;
		      this.footer.height = measureGroup(font, this.footer);
		      this.footer.contentHeight = this.footer.height;
		      this.footHeight = this.footer.height;
		      return this.contentHeight;
		    }

		    /**
		     * Splits the element's text into lines no wider than maxWidth, storing one rect per
		     * line in e.rects and setting e.height to the number of lines times the font height.
		     * Text (type 2) that is not bold uses the plain small font; links and bold text use
		     * the bold one.
		     */
		    static Vector wrapText(Element e, int maxWidth)
		    {
		      Vector strings = new Vector();
		      e.rects = new Vector();
		      int y = e.y;
		      int startY = y;
		      String str = e.text;
		      Font f;
		      if ((!e.bold) && (e.type == 2)) {
		        f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		      }
		      else {
		        f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		      }
		      int lineX = e.x;

		      // Without keepNewlines, newlines become spaces and only widths decide the breaks.
		      if (!e.keepNewlines) {
		        str = str.replace('\n', ' ');
		      }
		      // Leading newlines are stripped before the loop; a text of newlines only leaves no line.
		      // measureGroup returns early for null or empty text before it calls wrapText.
		      int emptyLen = 0;
		      while ((emptyLen < str.length()) && (str.charAt(emptyLen) == '\n')) {
		    	  emptyLen++;
		      }
		      if (emptyLen > 0) {
		    	  str = str.substring(emptyLen);
		      }
		      // Each pass emits one line. Leading spaces and tabs are skipped, then the line grows
		      // word by word while the prefix is narrower than maxWidth. Example: "one two three"
		      // with a limit of 50, where "one two" is 45 px and the whole text 75 px, ends at
		      // index 8, so the line is "one two" and "three" is left for the next pass.
		      while (str.length() > 0) {
		        Rect rect = new Rect();
		        int strlen = str.length();
		        int nextSpace = 0;
		        char c = str.charAt(nextSpace);
		        while ((nextSpace < strlen - 1) && ((c == '\t') || (c == ' '))) {
		          nextSpace++;
		          c = str.charAt(nextSpace);
		        }
		        if (nextSpace > 0) {
		          str = str.substring(nextSpace);
		        }
		        int nextIndex = 0;
		        while (nextIndex != str.length()) {
		          nextSpace = str.substring(nextIndex).indexOf(' ');
		          emptyLen = str.substring(nextIndex).indexOf('\n');
		          if ((emptyLen != -1) && ((emptyLen < nextSpace) || (nextSpace == -1))) {
		            nextSpace = emptyLen;
		          }
		          if (nextSpace == -1)
		            nextSpace = str.length() - nextIndex;
		          // A space right at the current position is stepped over, so word ends are
		          // measured from the next word.
		          if (nextSpace == 0) {
		        	  nextIndex += 1;
		        	  continue;
		          }
		          if (nextSpace != -1) {
		        	  if (f.stringWidth(str.substring(0, nextIndex + nextSpace)) < maxWidth) {
		        		  nextIndex += nextSpace;
		        		  continue;
		        	  }
		        	  // A first word too wide for the line is cut at the characters that fit, so
		        	  // each pass takes at least one character and the loop ends.
		        	  if (nextIndex == 0) {
		        		  nextIndex = fitLength(f, str, maxWidth);
		        	  }
		          }
		          else if (f.stringWidth(str) < maxWidth)
		          {
		            nextIndex = str.length();
		            continue;
		          }
		          break;
		        }
		        int nextReturn = str.indexOf('\n');
		        // With keepNewlines, a newline earlier than the width break ends the line there.
		        if ((nextReturn != -1) && (e.keepNewlines)) {
		          if (nextReturn < nextIndex) {
		            nextIndex = nextReturn;
		          }
		        }

		        if (nextIndex >= 0) {
		          String newstr = str.substring(0, nextIndex).trim();
		          strings.addElement(newstr);

		          int width = f.stringWidth(newstr);
		          // The end of the last line is recorded so that a following inline element can
		          // continue after it.
		          e.lastY = y;
		          e.lastRight = lineX + width;
		          rect.x = lineX;
		          rect.y = y;
		          rect.width = width;
		          rect.height = f.getHeight();
		          // Lines after the first start at nextX.
		          lineX = e.nextX;
		        }
		        // The newline that ended the line is consumed so it does not start the next line.
		        if (nextIndex == nextReturn) {
		          nextIndex++;
		        }
		        if (nextIndex < str.length())
		          str = str.substring(nextIndex);
		        else {
		          str = "";
		        }
		        y += f.getHeight();
		        // Continuation lines may use the width from nextX to the right edge, which can be
		        // wider than the first line.
		        maxWidth = e.right - e.nextX;

		        e.rects.addElement(rect);
		      }

		      // Example: three lines in a 12 px font give a height of 36.
		      e.height = (y - startY);

		      return strings;
		    }

	/**
	 * Setting activated makes the next measure lay the page out again.
	 */
	final void setPendingTarget(Element e) {
	    pendingTarget = e;
	    activated = true;
	  }

	final int selectedIndex() {
		return selectedIndex;
	}

  	/**
  	 * Returns a position in selectable, not in links, found by element identity; -1 if the element
  	 * is not selectable.
  	 */
  	final int indexOfLink(Element nonSelectableLink) {
	for (int i=0; i < selectable.size(); i++) {
		if (nonSelectableLink == getSelectableElement(i)) {
			return i;
		}
	}
	return -1;	  
  }

	/**
	 * The int argument is used as the y offset for drawing links; only links whose flag differs
	 * from the current selection are redrawn.
	 */
	public final void paintLinks(Graphics g, int forcedPaint) {
		paintLinkSet(g, forcedPaint, linkSelected, false);	
	}

	/**
	 * With isSelected true, every selectable link is redrawn in its stored state instead of only
	 * the changed ones.
	 */
	public final void paintLinksForced(Graphics g, int forcedPaint, boolean isSelected) {
		paintLinkSet(g, forcedPaint, linkSelected, isSelected);
	}
	
	/**
	 * The isSelected int is the y offset, and each link is shifted by its group's vertical
	 * alignment. Example: a layoutHeight of 40 with 30 of content gives 5 for valign 3 and 10 for
	 * valign 6.
	 */
	private void paintLinkSet(Graphics g, int isSelected, boolean[] linkSelected, boolean previousPage) {
		if (previousPage) {
			for (int i = 0; i < selectable.size(); i++) {
				int index = ((Integer) selectable.elementAt(i)).intValue();
				LinkRef ref = (LinkRef) links.elementAt(index);
				int gHeight = 0;
				if (ref.group.valign == 3) {
					gHeight = (ref.group.layoutHeight - ref.group.contentHeight) / 2;
				} else if (ref.group.valign == 6) {
					gHeight = ref.group.layoutHeight - ref.group.contentHeight;
				}
				paintLink(g, ref.group, isSelected + gHeight, index, linkSelected[index]);
			}
			return;
		}
			for (int i = 0; i < links.size(); ++i) {
				int linkIndex = i;
				LinkRef ref = (LinkRef) links.elementAt(i);
				int groupHeight = 0;
				if (ref.group.valign == 3) {
					groupHeight = (ref.group.layoutHeight - ref.group.contentHeight) / 2;
				} else {
					if (ref.group.valign == 6) {
						groupHeight = ref.group.layoutHeight - ref.group.contentHeight;
					}
				}
				// Case: a link drawn as selected that no longer is. Inside a mode 1 or MODE_ROW
				// table, its cell or whole row is repainted first so that the selection fill goes
				// away, then the link is drawn unselected.
				if ((linkIndex != selectedIndex) && (linkSelected[linkIndex])) {
					Element parent = ref.group.elementAt(ref.index).parent;
					if ((parent != null) && (parent.type == 11)) {
						TableNavigator table = (TableNavigator) parent;
						int preserveNesting = nesting;
						if (table.mode == 1) {
							// After paintGroup adds one, the group's first element gets linkIndex
							// minus ref.index, so the element at ref.index paints as linkIndex.
							// Example: linkIndex 7 at position 2 sets 4, and elements 0 to 2 paint
							// as 5, 6 and 7.
							nesting = linkIndex - ref.index - 1;
							paintGroup(g, ref.group, ref.group.layoutHeight, 0, isSelected, false, false, -1, -1);
						} else if (table.mode == TableNavigator.MODE_ROW) {
							Row row = null;
							int row_index = -1;
							int cellIndex = -1;
							for (int index2 = 0; (index2 < table.rows.size()) && (row_index < 0); ++index2) {
								Row row2 = (Row) table.rows.elementAt(index2);
								for (int k = 0; (k < row2.cellCount) && (row_index < 0); ++k) {
									if (row2.cells[k] == ref.group) {
										row = row2;
										row_index = index2;
										cellIndex = k;
									}
								}
							}
							nesting = (linkIndex - ref.index - 1);
							// Painting the row starts at cell 0, so the link index goes back by
							// the element counts of the cells before this one.
							for (int ii = 0; ii < cellIndex; ++ii) {
								nesting -= row.cells[ii].elements.size();
							}
							for (int index2 = 0; index2 < row.cellCount; ++index2) {
								paintGroup(g, row.cells[index2], row.height, 0, isSelected, false, false, -1, -1);
							}
						}
						nesting = preserveNesting;
					}
					paintLink(g, ref.group, isSelected + groupHeight, linkIndex, false);
				}
				else if ((linkIndex == selectedIndex) && (!linkSelected[linkIndex])) {
					Element parent = ref.group.elementAt(ref.index).parent;
					if ((parent != null) && (parent == focusedForm) && (parent.type == 11)) {
						int preserveNesting = nesting;
						TableNavigator table = (TableNavigator) parent;
						if (table.mode == 2) {
							nesting = linkIndex - ref.index - 1;
							paintGroup(g, ref.group, ref.group.layoutHeight, 0, isSelected, false, false, -1, -1);
							paintLink(g, ref.group, isSelected + groupHeight, linkIndex, true);
						} else if (table.mode == 1) {
							nesting = linkIndex - ref.index - 1;
							paintGroup(g, ref.group, ref.group.layoutHeight, 0, isSelected, false, false, -1, -1);
							paintLink(g, ref.group, isSelected + groupHeight, linkIndex, false);
							// paintLink just stored false for this link; setting the flag to true
							// marks the selection as drawn, so the next call does not repaint it.
							this.linkSelected[linkIndex] = true;
						} else if (table.mode == TableNavigator.MODE_ROW) {
							Row row = ((table.rowIndex >= 0) && (table.rows.size() >= 0) && (table.rowIndex < table.rows.size()))
									? (Row) table.rows.elementAt(table.rowIndex) : null;
							int col_index = -1;
							for (int index4 = 0; (index4 < row.cellCount) && (col_index < 0); ++index4) {
								if (row.cells[index4] == ref.group) {
									col_index = index4;
								}
							}
							nesting = (linkIndex - ref.index - 1);
							for (int ii = 0; ii < col_index; ++ii) {
								nesting -= row.cells[ii].elements.size();
							}
							for (int index3 = 0; index3 < row.cellCount; ++index3) {
								paintGroup(g, row.cells[index3], row.height, 0, isSelected, false, false, -1, -1);
							}
							paintLink(g, ref.group, isSelected + groupHeight, linkIndex, false);
							this.linkSelected[linkIndex] = true;
						}
						nesting = preserveNesting;
					} else {
						paintLink(g, ref.group, isSelected + groupHeight, linkIndex, true);
					}
				}
			}
	}
	
	  /**
	   * Draws one link and stores flag as its selected state. Area elements and hidden empty links
	   * draw nothing. Input types 8 and 9 paint themselves. For an image link (6), the selected or
	   * unselected image is drawn, and an overlay is anchored by hAlign (1 left, 2 right,
	   * otherwise centre) and vAlign (5 top, 6 bottom, otherwise middle). Text links draw one line
	   * per wrapped string with an underline one pixel above the font bottom. Links inside mode 1
	   * or 3 tables use the page text colour and get no underline, so only the cell fill shows
	   * selection.
	   */
	  final void paintLink(Graphics g, Cell group, int yStart, int linkIndex, boolean flag) {
		    Font font = null;
		    // The flag is stored only when linkSelected exists and has room for the index, so
		    // painting before activate does not fail here.
		    if ((linkIndex >= 0) && (this.linkSelected != null) && (this.linkSelected.length > linkIndex)) {
		      this.linkSelected[linkIndex] = flag;
		    }

		    // The index is a links index, so the element is found by position rather than passed
		    // in.
		    Element element = getLinkElement(linkIndex);
		    if (element.type == 7) {
		      return;
		    }
		    if ((element.isHidden()) && ((element.text == null) || (element.text.length() == 0)))
		      return;
		    // On platforms whose name starts with "RIM" links are drawn in the plain small font,
		    // elsewhere in bold.
		    if (BrowserCanvas.platform.startsWith("RIM"))
		      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		    else {
		      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		    }
		    g.setFont(font);
		    int x = group.x + element.x;
		    int y = group.y + element.y + yStart;
		    if (element.type == 8)
		    {
		      FormInput field = (FormInput) element.payload;
		      field.paint(g, x, y, element, group.width, this.textColor, selectedColor, flag);
		      return;
		    }
		    	if (element.type == 9) {
		    		InputField field = (InputField) element.payload;
		    		// The clip width is passed as the field's available width.
		    		field.paint(g, x, y, element, g.getClipWidth(), this.textColor, selectedColor, flag);
		    		return;
		    	}
		    	if (element.type == 6)
		    	{
		    		Image image;
		    		if ((image = ((ImageLink) element.payload).getImage(flag)) != null) {
		    			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		    		}
		    		Image overlay;
		    		if ((overlay = ((ImageLink) element.payload).getOverlayImage()) != null) {
		    			int hAnchor;
		    			int anchorX;
		    			switch (element.hAlign) {
		    			case 1:
		    				hAnchor = Graphics.LEFT;
		    				anchorX = x;
		    				break;
		    			case 2:
		    				hAnchor = Graphics.RIGHT;
		    				anchorX = group.x + element.right;
		    				break;
		    			default:
		    				hAnchor = Graphics.HCENTER;
		    				// Centred overlays anchor at the middle of the link's measured width.
		    				anchorX = x + (element.right - element.x) / 2;
		    				break;
		    			}

		    			int vAnchor;
		    			int anchorY;
		    			switch (element.vAlign) {
		    			case 5:
		    				vAnchor = Graphics.TOP;
		    				anchorY = y;
		    				break;
		    			case 6:
		    				vAnchor = Graphics.BOTTOM;
		    				anchorY = y + element.height;
		    				break;
		    			default:
		    				vAnchor = Graphics.VCENTER;
		    				anchorY = y + element.height / 2;
		    				break;
		    			}

		    			g.drawImage(overlay, anchorX, anchorY, vAnchor | hAnchor);
		    		}
		    		return;
		    	}
		    		int x_start = x;
		    		int font_height = -1;
		    		for (int i=0; i < ((Vector) element.payload).size(); ++i) {
		    			String link_text = (String)((Vector) element.payload).elementAt(i);
		    			// Aligns 0 and 1 keep the element's x; 2 puts each line against the
		    			// group's right edge; any other value centres it. Example: a group at x 0,
		    			// 176 wide, and a 60 px line give 116 or 58.
		    			switch (element.align) {
		    			case 0:
		    			case 1:
		    				break;
		    			case 2:
		    				x_start = group.x + (group.width - font.stringWidth(link_text));
		    				break;
		    			default:
		    				x_start = group.x + (group.width - font.stringWidth(link_text)) / 2;
		    				break;
		    			}

	    				// The underline runs one pixel above the bottom of the font, under the
	    				// text.
	    				font_height = font.getHeight() - 1;
			    		int run_color = linkColor;
			    		boolean draw_line = true;
			    		TableNavigator table;
			    		if ((element.parent != null) && (element.parent.type == 11) && (((table = (TableNavigator)element.parent).mode == 1) || (table.mode == TableNavigator.MODE_ROW)))
			    		{
			    			run_color = this.textColor;
			    			draw_line = false;
			    		}

			    		if (flag) {
			    			g.setColor(selectedColor);
							if (draw_line)
								g.drawLine(x_start, y + font_height, x_start + font.stringWidth(link_text), y + font_height);
			    		} else {
			    			g.setColor(run_color);
							if (draw_line)
								g.drawLine(x_start, y + font_height, x_start + font.stringWidth(link_text), y + font_height);
			    		}

			    		g.drawString(link_text, x_start, y, Graphics.TOP | Graphics.LEFT);
			    		y += g.getFont().getHeight();
			    		// Continuation lines go back to nextX; right and centred lines recompute x
			    		// on the next pass.
			    		x_start = group.x + element.nextX;
		    		}
		  }
	
	/**
	 * Maps a selectable position to the links index stored there, or -1 when either index falls
	 * outside its list.
	 */
	final int toLinkIndex(int selectableIndex) {
	    synchronized (this.selectable) {
	      if (selectableIndex < 0) {
	    	  return -1;
	      }
		      if (selectableIndex >= this.selectable.size()) {
		    	  return -1;
		      }
		      if (this.selectable.isEmpty()) {
		    	  return -1;
		      }
		      int safeSelectedIndex = ((Integer)this.selectable.elementAt(selectableIndex)).intValue();
		      if (safeSelectedIndex < 0) {
		    	  return -1;
		      }
		      if (safeSelectedIndex >= this.links.size()) {
			      return -1;
			  }
		      if (this.links.isEmpty()) {
			      return -1;
			   }
		    return safeSelectedIndex;
	      }
	}
	
  /**
   * Takes the lock on links before the lock on selectable, and returns null for any position that
   * does not map to an element.
   */
  final Element getSelectableElement(int i) {
	  synchronized (this.links) {
	    synchronized (this.selectable) {
	      if ((i < 0) || (i >= this.selectable.size()) || (this.selectable.isEmpty())) {
	    	  return null;
	      }
	      int linkIndex = ((Integer)this.selectable.elementAt(i)).intValue();
	      if ((linkIndex < 0) || (linkIndex >= this.links.size()) || (this.links.isEmpty())) {
	    	  return null;
	      }
	      return getLinkElement(linkIndex);
	    }
	  }
  }

	/**
	 * Returns the selectable position of the first selectable element that contains the point,
	 * testing in group-relative coordinates. Table areas, in page coordinates, are tried only when
	 * nothing is hit. Unlike selectLinkAt, it leaves the selection unchanged.
	 */
	public final int hitLink(int xPos, int yPos)
	{
		  int idx, i = 0;
		  Element linkElement = null;
		  int result = -1;
		  for (i=0; (i < this.selectable.size()) && (result < 0); ++i)
		  {
		    if ((idx = toLinkIndex(i)) >= 0)
		    {
		    	LinkRef ref = getLinkRef(idx);
		    	if ((linkElement = ref.group.elementAt(ref.index)) != null)
		      {
		    	  if (linkElement.contains(xPos - ref.group.x, yPos - ref.group.y)) {
		    		  result = i;
		    	  }
		      }
		    }
		  }
		  if (result < 0) {
			  for (i=0; (i < this.areas.size()) && (result < 0); ++i) {
				  linkElement = (Element) this.areas.elementAt(i);
				  if ((linkElement != null) && (linkElement.contains(xPos, yPos)))
				    {
						// The area's payload is the cell's first link-like element; if that is not
						// selectable the result stays -1 and the search goes on.
						result = indexOfLink((Element)linkElement.payload);
						idx = toLinkIndex(result);
				    }
			  }
		  }
		  return result;
	}

	/**
	 * Same hit search as hitLink, but it also selects: selectedIndex becomes the hit element's
	 * links index, or -1 when nothing is hit. Example: an area whose lead is at selectable
	 * position 2, stored as links index 9, selects 9 and returns 2.
	 */
	public final int selectLinkAt(int xPos, int yPos) {
		int safeSelectedIndex = -1;
		int selectableIndex = -1;
		for (int i=0; (i < this.selectable.size()) && (selectableIndex < 0); ++i) {
			if ((safeSelectedIndex = toLinkIndex(i)) >= 0) {
				LinkRef ref = getLinkRef(safeSelectedIndex);
				Element element = ref.group.elementAt(ref.index);
				if ((element != null) && (element.contains(xPos - ref.group.x, yPos - ref.group.y)))
			    {
					selectableIndex = i;
			    }
			}
		}
		if (selectableIndex < 0) {
			for (int i=0; (i < this.areas.size()) && (selectableIndex < 0); ++i) {
				Element element = (Element) this.areas.elementAt(i);
				if ((element != null) && (element.contains(xPos, yPos)))
			    {
					selectableIndex = indexOfLink((Element)element.payload);
					safeSelectedIndex = toLinkIndex(selectableIndex);
			    }
			}
		}
		if (selectableIndex >= 0) {
			this.setSelectedIndex(safeSelectedIndex);
		} else {
			this.setSelectedIndex(-1);
		}
		return selectableIndex;
	  }

	/**
	 * Returns null when nothing is selected or the index no longer fits links.
	 */
	final Element getSelectedLink() {
	    synchronized (this.links) {
	      if (this.selectedIndex < 0) {
	        return null;
	      }
	      if (this.selectedIndex >= this.links.size()) {
	        return null;
	      }
	      if (this.links.isEmpty()) {
	        return null;
	      }
	      return getLinkElement(this.selectedIndex);
	    }
	  }

	/**
	 * Starts at -1, so the first form is numbered 0; each later addInput takes the name, method,
	 * keyword, URL and send-uid set here, so this must be called before that form's inputs.
	 */
	final void beginForm(String name, String method, String keyword, String url, String sendUid) {
		formCounter++;
		this.formName = name;
		this.formMethod = method;
		this.formKeyword = keyword;
		this.formUrl = url;
		this.formSendUid = sendUid;
	}

	/**
	 * Submit inputs are always named "submit". For text and password inputs, a maxLength that does
	 * not parse as an integer, null included, becomes "50", and password inputs get the "password"
	 * constraint. Any exception while the input is built is caught and the call returns.
	 */
	final void addInput(String type, String name, String value, String label, String hint, String style, int align, String maxLength, String constraint, String format, boolean checked, boolean multiple) {
		try {
			if (type.equals("submit")) {
				name = "submit";
			} else if (type.equals("text")) {
				try {
					Integer.parseInt(maxLength);
				} catch (NumberFormatException e) {
					maxLength = "50";
				}
			} else if (type.equals("password")) {
				constraint = "password";
				try {
					Integer.parseInt(maxLength);
				} catch (NumberFormatException e) {
					maxLength = "50";
				}
			}
			FormInput input = new FormInput(type, name, value, label, hint, style, maxLength, constraint, align, checked, multiple, formCounter, formName, formMethod, formKeyword, formUrl, format, formSendUid);
			Element e = new Element(8, input, align);
			// hidden inputs are laid out but never selectable
			if (!type.equals("hidden")) {
				addSelectable(e);
				return;
			}
			addElement(e);
			return;
		} catch (Exception e) {
			return;
		}
	}

  /**
   * Targets the last links entry, so it must follow the addInput it belongs to with nothing added
   * in between; any other element type is ignored.
   */
  final void setLastInputValue(String value, String checked)
  {
    Element link = getLinkElement(this.links.size() - 1);
    if (link.type == 8) {
      FormInput input = (FormInput) link.payload;
      input.addOption(value, checked);
    }
  }

  /**
   * Finds the button's group by scanning links for the element by identity, so e must be a body
   * element with a links entry. The button is always painted in its selected state, one pixel
   * above the element's y.
   */
  final void paintButton(Graphics g, int yStart, Element e, InputField button) {
		Cell cell = null;
		LinkRef ref = null;
		for (int i=0; (i < this.links.size()) && (cell == null); ++i) {
			Element linkEl = getLinkElement(i);
			if (linkEl == e) {
				ref = (LinkRef) this.links.elementAt(i);
				cell = ref.group;
			}	
		}
		button.paint(g, cell.x + e.x, e.y - 1 + yStart, e, g.getClipWidth(), textColor, selectedColor, true);
	}

	/**
	 * Takes a links index. When the link has a parent and focus moves into that parent from
	 * elsewhere, the parent's cursor is reset if the link is its first element, otherwise moved to
	 * the end. Links without a parent clear the focus.
	 */
	public final void setSelectedIndex(int selIndex) {
	    this.selectedIndex = selIndex;
	    
	    final Element link = getSelectedLink();
	    if ((link != null) && (link.parent != null))
	    {
		      if (this.focusedForm != link.parent) {
		          if (link == link.parent.getFirst())
		            link.parent.resetCursor();
		          else {
		            link.parent.setCursorToEnd();
		          }
		        }
		      this.focusedForm = link.parent;
		      return;
		}
	    this.focusedForm = null;
	}

	/**
	 * Parent of the selected link; paintGroup and paintLinkSet compare table owners with it to
	 * decide where selection fills apply.
	 */
	public  NullNavigator focusedForm = null;

	public Element pendingTarget = null;

	/**
	 * Set when the header and footer must be redrawn on every frame.
	 */
	public boolean redrawChrome;

	/**
	 * Called once a remote image of the element has been answered: drops one outstanding load.
	 */
	final void removePendingImage(Element e) {
		// PageImage.loading stays true while any element is still pending; deactivate waits on
		// that flag.
		PageImage.pending.removeElement(e);
		PageImage.loading = !PageImage.pending.isEmpty();
	}
	
	/**
	 * Form context captured by each addInput; beginForm replaces it for the next form.
	 */
	private int formCounter = -1;
	private String formName = "";
	private String formMethod = "";
	private String formKeyword = "";
	private String formUrl;
	private String formSendUid;

	public final int getDefaultFill() {
		return defaultFill;
	}
	public final boolean isComplete() {
		return this.complete;
	}

	public final void markComplete(boolean complete) {
		this.complete = complete;
	}
	public final boolean isVisible() {
		return visible;
	}
	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	private int refreshMode;
	public final void setRefreshMode(int refreshMode) {
		this.refreshMode = refreshMode;
	}
	public final int getRefreshMode() {
		return refreshMode;
	}

	private String action;
	public final void setAction(String action) {
		this.action = action;
	}
	/**
	 * Returns null without an action. Otherwise the action is resolved through Settings and "Uid="
	 * is appended with the URL-encoded "msisdn" app property, or "0" when it is missing or empty.
	 * A "Cid=" reference follows after "&", or "?" when no uid came first. Example: with appendUid
	 * set and no property, the resolved action R becomes R?Uid=0.
	 */
	public final String getAction() {
		if (this.action == null) {
			return null;
		}
		boolean first = true;
		
		StringBuffer str = new StringBuffer(Settings.resolve(this.action,null));
		if (this.appendUid) {
			str.append("?");
			first = false;
			String uid =MainMidlet.midlet.getAppProperty("msisdn");
			if ((uid == null) || (uid.equals(""))) {
				uid ="0";
			}
			str.append("Uid=");
			str.append(UrlEncoder.encode(uid));
		}
		
	    if (this.appendReference) {
	    	if (first) {
				str.append("?");
	    	}
	    	else {
				str.append("&");	    		
	    	}
			String refString =MainMidlet.midlet.getAppProperty("Reference");
			if ((refString == null) || (refString.equals(""))) {
				refString ="0";
			}
			str.append("Cid=");
			str.append(UrlEncoder.encode(refString));	    	
	    }
		return str.toString();
	}

	private boolean appendUid;
    private boolean appendReference;

	/**
	 * Also clears appendReference, so afterwards getAction adds at most the Uid part.
	 */
	public final void setAppendUid(String method, boolean appendUid, boolean immediate) {
		this.appendUid = appendUid;
		this.appendReference = false;
	}
	
	public final String getSourceUrl() {
		return sourceUrl;
	}
	
	public final void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}
	
	public final int getContentHeight() {
		return contentHeight;
	}
	public final void setKeepHistory(boolean keepHistory) {
		this.keepHistory = keepHistory;
	}

}
