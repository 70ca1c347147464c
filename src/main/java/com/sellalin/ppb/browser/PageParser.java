/*
 * Turns a downloaded markup document into browser pages, menu settings and stored values on the
 * owning canvas. onLoaded receives the loaded bytes and calls parseDocument, which reads tags one
 * at a time from a pull parser and keeps a set of local flags saying which open tag the next text
 * chunk belongs to. Start tags create or change pages, links, inputs, tables and menu entries. End
 * tags clear the flags and pop layout groups. getAttr and getAttrOrDefault look up attributes by
 * index into two parallel tables of names and default values, and alignIndex turns alignment names
 * into numbers. Problems become error pages, a red line on the last page, or a ParseError.
 */
package com.sellalin.ppb.browser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;


import unnamed.Attribute;
import unnamed.ResourcePackage;
import unnamed.ParseError;
import unnamed.PullParser;
import unnamed.UrlEncoder;
import unnamed.XmlTag;

// A simple parser for loading pages
public final class PageParser implements LoadListener {

    // Alignment of the last image, link or input
    private int level;
    // Owner canvas
    private BrowserCanvas canvas = null;
    // XML reader
    private PullParser reader = null;
    // Page params
    private Hashtable pageParams = new Hashtable();
    
    /**
     * Attribute names looked up by position: getAttr(tag, 34) reads "align" and getAttr(tag, 74)
     * reads "id". Entry i must stay paired with entry i of attrDefaults, so an insert or removal
     * in one table has to be made in the other as well.
     */
    private static String[] attrNames = {
		"color", "bgcolor", "style", "keep_lf", "options", "next", "help", "exit",
		"show", "splash_time", "smooth_scroll", "selbgcolor", "draw", "sel", "unsel",
		"action", "txt", "root", "uri", "name", "expiry", "splash", "top", "bg",
		"loading", "store_local", "sms_txt", "key", "val", "exp_days", "root", "ph",
		"type", "src", "align", "attr", "attr2", "music", "Editor", "link_color",
		"sel_link_color", "licence", "appLKey", "back", "table", "target", "method",
		"name", "value", "checked", "label", "max", "ttype", "keyword", "selected",
		"share", "buttonlabel", "senduid", "onlineurl", "speed", "layout", "cols",
		"onlinetype", "image", "sendcid", "required", "width", "height", "valign",
		"columns", "refresh", "clip", "appendpv", "href", "id", "seq", "history",
		"filtered", "condition", "close", "overlay", "select", "cancel", "background",
		"override", "filter", "overlay-align", "overlay-valign", "navigation", "maxlength"};


    
    /**
     * Values returned by getAttr when a tag lacks the attribute at the same index. For example,
     * index 34 gives "center", index 70 gives "-1" (so a link with no "refresh" is not a view
     * link), and index 62 gives "3p" (so a page with no "onlinetype" gets refresh mode 2).
     */
    private static String[] attrDefaults = {
		"000000", "ffffff", "plain", "no", "Options", "Next >>", "Help", "Exit", "yes", "2",
		"yes", "ff0000", "yes", "",	"", "?", "", "", "", "", "0", "", "", "", "Loading",
		"", "", "", "", "yes", "", "", "", "", "center", "", "", "", "PP", "FF", "FF0000",
		"", "", "Back",	"no", "", "get", "$", "", "no",	"", "16", "any", "", "no", "no",
		"Send to a Friend",	"no", "", "25", "list", "3", "3p", "", "no", "no", "0", "0",
		"top", "1", "-1", "", "false", "", "", "", "yes", "no", "", "no", "", "Select",
		"Cancel", "", "no", "", "left", "top", "", "16"};

	

    /**
     * Creates a new instance of PageParser
     */
    public PageParser(BrowserCanvas canvas) {
	this.canvas = canvas;
    }

         
    //#######################################################################
    //#### LoadListener methods 

    public final void onLoaded(ResourceLoader loader) {
	// The loader reference is cleared before the early return, so a load that finishes after the
	// loop stops still releases it.
	BrowserCanvas.pageLoader = null;
	if (!canvas.loopActive) {
	    return;
	}
        
	byte[] data = loader.getData();
	try {
	    String url = loader.getUrl();
	    // A null page means the document is parsed as a fresh set of pages added to the canvas,
	    // not into a page that is already shown. The canvas then builds its view from those pages
	    // with initPage.
	    parseDocument(data, url, null);
	    canvas.initPage();
	} catch (ParseError p) {
	    // Only an out-of-memory condition becomes a ParseError. Other failures are handled inside
	    // parseDocument or escape as runtime exceptions.
	    BrowserCanvas.stop(false);
	}
    }
        
    //#######################################################################
    //#### Parsing Operations
        
    public final void parseDocument(byte[] data, 
				    String url, 
				    Page page) throws ParseError {
	// True only when the caller passes an existing page. It is forwarded to the image and
	// background calls, and it stops a "buttons" tag from creating a new home page.
	boolean parsingActivePage = (page != null);
	String textStr;
	String textColorStr;
	int x; 
	int y;
	int height;
	int alignInt;
	int textColor;
	int selectedColor;
	boolean bold;
	    
	// Empty or null data only adds an error page.
	if (data == null || data.length == 0) {
		    
	    // results in just a message being displayed on page
	    showError(url, "Cannot parse data: it's null or empty " );
	    return;
	}
	    
	String docString = new String(data);
	try {

	    // A BOM is only reported. Parsing always goes on from the first '<' after it.
	    int bomType = 0;
		    
	    // Warn about a byte order mark that is not UTF-8
	    if ((bomType = ResourcePackage.bomType(data)) > 0) {
			
		// Any BOM type other than 1 is treated as a non UTF-8 mark and reported as a separate
		// error page, but parsing still goes on.
		if (bomType != 1){
		    showError(url, "WARNING: BOM present, but not UTF-8. Could cause errors.");
		}
	    }
		    
	    // Skip anything before the first '<'
	    int startAt;
	    // startAt ends on the first '<'. If there is none, it equals data.length and the parser
	    // gets an empty stream. For example, three BOM bytes before '<' give startAt 3.
	    for (startAt = 0; startAt < data.length && data[startAt] != '<'; startAt++) {
	    }
		    
		    
	    ByteArrayInputStream vis = new ByteArrayInputStream(data, startAt, data.length - startAt);
	    // Bytes are decoded as UTF-8 whatever mark was found above. The reader is replaced on
	    // every call, so the field only holds the parser for the current document.
	    reader = new PullParser(new InputStreamReader(vis, "UTF-8"));
	    XmlTag tag;
	    boolean parsing = true;
		    
	    // Parser state flags
	    boolean textTag = false;
	    boolean imageTag = false;
	    boolean helpTag = false;
	    boolean aboutTag = false;
	    boolean linkTag = false;
	    boolean commentTag = false;
	    boolean tickerTag = false;
	    boolean tableTag = false;
		    
	    // Set when the next text has to be decoded
	    boolean entityTag = false;
	    // textStr keeps the raw text of a chunk that is decoded because of entityTag. It is null
	    // for any other chunk, so appendToLastText can tell the two apart.
	    textStr = null;
	    textColorStr = null;
	    // The current table and the ticker block live only for this call. td cells and the end of
	    // table use table, and a home page created by "buttons" picks up scroller.
	    TableNavigator table = null;
	    TextBlock scroller = null;
		    
	    // Clear page params
	    pageParams.clear();
		    
		    
	    // The loop ends only on the stop event or on the end of "body" or "data". Anything thrown
	    // leaves the loop and keeps the pages already added.
	    while (parsing) {
		tag = reader.next(); 
		switch (tag.getType()) {
		    //************************** text
		case 128 :
		    // textStr is reset for each chunk so that a raw string from an earlier decoded chunk
		    // is not passed along again.
		    textStr = null;
		    String entStr = tag.getText();
		    // decode the text when the tag asked for it
		    if (entityTag) {
			textStr = entStr;
			entStr = Attribute.decode(entStr);
			entityTag = false;
		    }

		
		    // Text goes to the first open context in this order: text, link, image, help, about,
		    // ticker, then loose text. Only the last branch checks commentTag, so a comment inside
		    // a text tag is still appended.
		    if (page != null && textTag) {
			page.appendToLastText(entStr,  textStr);
		    }
		    else if (page != null && linkTag) {
			page.addLinkText(entStr);
		    }
		    else if (page != null && imageTag) {
			// Reached when an image tag had an empty source. The text inside the tag becomes the
			// lower-cased image name, placed at 0,0 with the alignment saved in level.
			page.addImage(entStr.toLowerCase(), 0, 0, level, parsingActivePage);
		    }
		    // show content in page help
		    else if (helpTag) {
			// Assigned rather than appended, so when help text arrives in several chunks only the
			// last one is kept. The about text below works the same way.
			canvas.renderer.helpText = entStr;
		    }
		    else if (aboutTag) {
			canvas.renderer.aboutText = entStr;
		    }
		    else if (tickerTag) {
			if (page != null) {
			    page.appendText(entStr);
			}
			else {
			    scroller.append(entStr);
			}
		    }
		    else if (!commentTag) {
			// Loose text outside any recognised tag starts a new break using the page text
			// colour before appending. This requires a current page.
			page.addBreak(page.textColor, 
				      true, 
				      false, 
				      0);
			page.appendToLastText(entStr, textStr);
		    }
		    break;
		    //*************************** stops parsing
		case 8:
		    parsing = false;
		    break;
		    //************************** end of a tag
		case 16 :
		    // Ending a page drops the reference, so later content needs a new page or body tag.
		    // The yield lets other threads run between pages of a long document.
		    if (tag.getName().equals("page")) {
			page = null;
			textTag = false;
			imageTag = false;
			Thread.yield();
		    }
		    else if (tag.getName().equals("div")) {
			// Every div and td start pushes a group. These pops keep the stack balanced, so
			// unmatched tags would misplace later content.
			page.popGroup();
		    }
		    else if (tag.getName().equals("table")) {
			tableTag = false;
			// Columns are laid out only once all cells of the table have been added.
			table.layoutColumns();
		    }
			    
		    else if (tag.getName().equals("td")) {
			textTag = false;
			imageTag = false;
			// Clearing the text and image flags here means stray text after a cell does not join
			// that cell's last text.
			page.popGroup();
		    }

		    else if (tag.getName().equals("text") || 
			     tag.getName().equals("p")) {
			textTag = false;
		    }
		    else if (tag.getName().equals("link") || 
			     tag.getName().equals("a")) {
			linkTag = false;
		    }
		    else if (tag.getName().equals("image") || 
			     tag.getName().equals("img")) {
			imageTag = false;
		    }
			    
		    else if (tag.getName().equals("help")) {
			helpTag = false;
		    }
		    else if (tag.getName().equals("about")) {
			aboutTag = false;
		    }
		    else if (tag.getName().equals("ticker")) {
			tickerTag = false;
		    }
		    else if (tag.getName().equals("buttons")) {
			// Menu images are built from the names the btn tags collected, but only when the
			// midlet version string contains "2.".
			if (MainMidlet.version != null &&
			    MainMidlet.version.indexOf("2.") != -1) {
			    // build the collected menu images
			    canvas.buildMenuImages();
			}
		    }
		    else if(tag.getName().equals("--")) {
			// Ends the region opened by "!--", so loose text is shown again.
			commentTag = false;
		    }
		    else if (tag.getName().equals("body")) {
			// fatal end
			parsing = false;
		    }
		    else if (tag.getName().equals("data")) {
			// The end of "data", like the end of "body", stops parsing, so anything after it is
			// ignored.
			parsing = false;
		    }
		    break; // endparse end				
		    //************************** start of a tag with attributes
		case 64 :
		    if (tag.getName().equals("d")) {
			// Page parameters are kept in the key/value map, which is cleared at the start of
			// every parse.
			String key = getAttr(tag, 27);
			String val = getAttr(tag, 28);
			if (key != null || val != null) {
			    pageParams.put(key, val);
			}
		    }
		    else if (tag.getName().equals("m")) {
			// "m" and "s" both register a renderer item from action, txt and uri. They differ only
			// in the final flag, which is true for "s".
			canvas.renderer.addItem(getAttr(tag, 15),
					 getAttr(tag, 16), 
					 getAttr(tag, 18), false);
		    }
		    else if (tag.getName().equals("s")) {
			canvas.renderer.addItem(getAttr(tag, 15), 
					 getAttr(tag, 16), 
					 getAttr(tag, 18), true);
		    }
		    else if (tag.getName().equals("res")) {
			// Most resources pass a lower-cased src and the "attr" value. The "scroll" type passes
			// the "color" value as its second argument instead.
			String type = getAttr(tag, 32);
			if (!type.equals("scroll")) {
			    canvas.loadResource(type, 
						getAttr(tag, 33).toLowerCase(), 
						alignIndex(getAttr(tag, 34)), 
						getAttr(tag, 35));
			}
			else {
			    canvas.loadResource(type,
						getAttr(tag, 0), 
						alignIndex(getAttr(tag, 34)), 
						"");
			}		
		    }
		    else if (tag.getName().equals("btn")) {
			// captionMode comes from the "draw" attribute of the last "buttons" tag, and its
			// default is "yes". So btn tags add captions unless "draw" was set to something else.
			if (!canvas.captionMode) {
			    String selImage = getAttr(tag, 13).toLowerCase();
			    String offImage = getAttr(tag, 14).toLowerCase();
			    // Outside grid mode the three menu lists grow together. The fallback caption is
			    // the 1-based position of the button, so the third button added gets "3".
			    if (!canvas.imageGrid) {
				canvas.menuImageSelectedNames.addElement(selImage);
				canvas.menuImageNames.addElement(offImage);
				canvas.menuCaptions.addElement(Integer.toString(canvas.menuCaptions.size() + 1));
			    }
			    else {
				// In grid mode each button becomes a "goto" link to the position of the item in
				// the current group plus homeOffset. For example, two items already present and
				// homeOffset 1 give "3".
				if (selImage.length() > 0 || offImage.length() > 0) {
				    page.addImageLink("goto", 
						      Integer.toString(page.currentGroup().size() + canvas.homeOffset), 
						      0, 
						      0, 
						      selImage,  
						      offImage, 
						      null, 
						      canvas.captionAlign, 
						      1, 
						      5, 
						      parsingActivePage);
				}
			    }
			}
			else {
			    if (!canvas.imageGrid) {
				canvas.menuCaptions.addElement(getAttr(tag, 16));
			    }
			    else {
				// The same "goto" number is used as both the action and the target, and the
				// button's txt becomes the link text.
				page.addTextLink("goto", 
						 Integer.toString(page.currentGroup().size() + canvas.homeOffset), 
						 Integer.toString(page.currentGroup().size() + canvas.homeOffset), 
						 "", 
						 0, 
						 false);
				page.addLinkText(getAttr(tag, 16));
			    }
			}
		    }
		    else if (tag.getName().equals("buttons")) {
			// "show" controls whether the softkey bar is visible. Any value other than "yes" hides
			// it.
			String show = getAttr(tag, 8);
			// toggle Softkey region
			if (show.equals("yes")) {
			    canvas.menuBarVisible = true;
			}
			else {
			    canvas.menuBarVisible = false;
			}
			String custom = getAttr(tag, 12);
			if (custom.equals("yes")) {
			    canvas.captionMode = true;
			}
			else {
			    canvas.captionMode = false;
			}
			String home = getAttr(tag, 44);
			// With table="yes" on a fresh parse, a home page with id "home" is created and added,
			// and a ticker read before this tag is placed on it. Buttons that follow then fill
			// this page as a grid, with homeOffset 1.
			if (home.equals("yes") && !parsingActivePage) {
			    canvas.imageGrid = true;
			    canvas.homeOffset = 1;
			    page = new Page(url, "home", 0);
			    if (scroller != null) {
				page.addBlock(scroller);
			    }
			    canvas.addPage(page, "home");
			    String options = getAttr(tag, 35);
			    if (options.equals("yes")) {
				canvas.topImageShown = true;
			    }
			}
			else {
			    canvas.imageGrid = false;
			}
			String align = getAttr(tag, 34);
			String bgCol = getAttr(tag, 1);
			String textCol = getAttr(tag, 0);
			String selCol = getAttr(tag, 11);
			// The four values are set in order inside one try block. A bad bgcolor leaves the text
			// colour, selection colour and caption alignment unchanged as well.
			try {
			    canvas.bannerColor = Integer.parseInt(bgCol, 16);
			    canvas.textColor = Integer.parseInt(textCol, 16);
			    canvas.selectColor = Integer.parseInt(selCol, 16);
			    canvas.captionAlign = alignIndex(align);
			}
			catch (Exception e) {
			}
			if (page != null) {
			    page.defaultFill = canvas.bannerColor;
			}
			// The column count is only read when layout is "grid". Its default "3" applies when
			// the attribute is missing.
			String layout = getAttr(tag, 60);
			if (layout.equals("grid")) {
			    canvas.setGridMode(true);
			    String columns = getAttr(tag, 61);
			    // The "cols" attribute, parsed as decimal. A non-numeric value throws
			    // NumberFormatException out of this method.
			    BrowserCanvas.setGridColumns(Integer.parseInt(columns));
			}
		    }
		    else if (tag.getName().equals("ticker")) {
			// Colours default to black text on white and are parsed as hex. The speed is decimal
			// and defaults to 25. None of these parses is caught.
			textColor = Integer.parseInt(getAttrOrDefault(tag, 0, "000000"), 16);
			selectedColor = Integer.parseInt(getAttrOrDefault(tag, 1, "ffffff"), 16);
			alignInt = alignIndex(getAttr(tag, 34));
			int moveTime = Integer.parseInt(getAttr(tag, 59));
			String tickerText = getAttr(tag, 63);
			if (page != null) {
			    page.addText(textColor, selectedColor, alignInt, moveTime, tickerText);
			}
			else {
			    // With no page yet, the ticker becomes a stand-alone text block that uses the
			    // canvas small font. A home page created later by "buttons" adopts it.
			    scroller = new TextBlock();
			    scroller.font = MainMidlet.midlet.canvas.smallFont;
			    scroller.init(textColor, selectedColor, moveTime, alignInt, tickerText);
			}
			// Text inside the ticker is appended to the page, or to the stand-alone block when no
			// page exists.
			tickerTag = true;
		    }
		    else if (tag.getName().equals("set")) {
			// The value is decoded before it is stored. The existing setting is only read, to
			// decide whether to write.
			String matchKey = getAttr(tag, 47);
			textStr = getAttr(tag, 48);
			String decodedValue = Attribute.decode(textStr);
			String overwrite = getAttr(tag, 84);
			String text = Attribute.getSetting(matchKey, true);
			// An existing setting is kept unless override is "yes", in any letter case. A missing
			// setting is always written.
			if (text == null || overwrite.toLowerCase().equals("yes"))
			    Attribute.putSetting(matchKey, decodedValue);
		    }
		    else if (tag.getName().equals("data")) {
			// Any smooth_scroll value other than "no", including a missing one, turns smooth
			// scrolling on.
			String smoothScroll = getAttr(tag, 10);
			if (smoothScroll.equals("no")) {
			    canvas.setSmoothScroll(false);
			}
			else {
			    canvas.setSmoothScroll(true);
			}
			String splash = getAttr(tag, 9);
			try {
			    // The splash time is parsed as hex, so "2" gives 2 and "10" gives 16. An
			    // unparseable value keeps the previous time.
			    canvas.splashSeconds = Integer.parseInt(splash, 16);
			}
			catch (Exception e) {
			}
			// These link colours are static on Page and apply to every page. If link_color fails
			// to parse, the selected colour is not changed either.
			String linkCol = getAttr(tag, 39);
			String linkSelCol = getAttr(tag, 40);
			try {
			    Page.linkColor = Integer.parseInt(linkCol, 16);
			    Page.selectedColor = Integer.parseInt(linkSelCol, 16);
			}
			catch (Exception e) {
			}
		    }
		    else if (tag.getName().equals("help")) {
			// The keep-line-breaks flags are only ever set to true here, so they stay on for later
			// documents.
			String keepLf = getAttr(tag, 3);
			if (keepLf.equals("yes")) {
			    PopupMessage.keepLineBreaks = true;
			}
			helpTag = true;
		    }
		    else if (tag.getName().equals("about")) {
			String keepLf = getAttr(tag, 3);
			if (keepLf.equals("yes")) {
			    PopupMessage.keepLineBreaksAbout = true;
			}
			aboutTag = true;
		    }
		    else if (tag.getName().equals("menu")) {
			// All menu labels and both colours go to the renderer in one call. A bad colour skips
			// the whole configuration.
			String textCol = getAttr(tag, 1);
			String bgCol = getAttr(tag, 0);
			// add menu item
			try {
			    canvas.renderer.configure(getAttr(tag, 4),
						   getAttr(tag, 7), 
						   getAttr(tag, 43), 
						   getAttr(tag, 81), 
						   getAttr(tag, 82), 
						   Integer.parseInt(bgCol, 16), 
						   Integer.parseInt(textCol, 16), 
						   getAttr(tag, 8));
			}
			catch (Exception e) {
			}
		    }
		    else if (tag.getName().equals("page")) {
			// The page colours are kept as strings first. textColorStr is reused by body and view.
			textColorStr = getAttr(tag, 0);
			String fillStr = getAttr(tag, 1);
			String imageUrl = getAttr(tag, 58);
			// onlinetype selects the refresh mode: "wap" gives 1 and "3p" gives 2. Because the
			// default is "3p", a page with no onlinetype gets mode 2, and any other value leaves
			// the mode unset.
			String refresh = getAttr(tag, 62);
			String interactive = getAttr(tag, 46);
			String appendUid = getAttrOrDefault(tag, 57, "no");
			appendUid = appendUid.toLowerCase();
			boolean appendPseudoUid = appendUid.equals("yes");
			String appendVer = getAttrOrDefault(tag, 64, "no");
			appendVer = appendVer.toLowerCase();
			boolean appendPhoneVersion = appendVer.equals("yes");
			String history = getAttrOrDefault(tag, 76, "yes");
			history = history.toLowerCase();
			boolean keepHistory = history.equals("yes");
			String idString = getAttr(tag, 74);
			// The page index is the current number of canvas pages, so the first page of a fresh
			// canvas gets 0.
			page = new Page(url, idString, canvas.pages.size());
			page.setKeepHistory(keepHistory);
			// A non-empty onlineurl makes the page visible, makes that URL its action, and sets
			// uid appending from the method attribute and the senduid flag.
			if (imageUrl != null && imageUrl.length() != 0) {
			    page.setVisible(true);
			    page.setAction(imageUrl);
			    page.setAppendUid(interactive, appendPseudoUid, false);
			}
			if (refresh.equals("wap")) {
			    page.setRefreshMode(1);
			}
			else if (refresh.equals("3p")) {
			    page.setRefreshMode(2);
			}
			// One bad colour skips the background image and music as well, because all of them
			// share this try block.
			try {
			    page.defaultFill = Integer.parseInt(fillStr, 16);
			    page.textColor = Integer.parseInt(textColorStr, 16);
			    page.setBackgroundImage(getAttr(tag, 83), parsingActivePage);
			    page.musicUrl = getAttr(tag, 37);
			}
			catch (Exception e) {
			}
			// Pages are registered when they open, so a later failure still leaves them on the
			// canvas.
			canvas.addPage(page, idString);
		    }
		    else if (tag.getName().equals("body") || 
			     tag.getName().equals("view")) {
			// body and view change the current page rather than creating one, so a page tag has to
			// come first. Their colours are parsed without a catch, and a bad value ends the parse
			// with an exception.
			textColorStr = getAttr(tag, 0);
			String fillStr = getAttr(tag, 1);
			String history = getAttrOrDefault(tag, 76, "yes");
			history = history.toLowerCase();
			boolean keepHistory = history.equals("yes");
			page.textColor = Integer.parseInt(textColorStr, 16);
			page.defaultFill = Integer.parseInt(fillStr, 16);
			page.setBackgroundImage(getAttr(tag, 83), parsingActivePage);
			page.name = getAttr(tag, 74);
			page.setKeepHistory(keepHistory);
			// A named page is published as a canvas variable that holds its source URL.
			if (page.name.length() > 0) {
			    canvas.setVariable(page.name, 
					       page.getSourceUrl());
			}
		    }
		    else if (tag.getName().equals("div")) {
			// The width is decimal and defaults to "0", which inherits the width of the enclosing
			// group.
			String group = getAttr(tag, 66);
			x = Integer.parseInt(group);
			// An x of 0 means the div inherits the width of the current group.
			if (x == 0) {
			    x = page.currentGroup().width;
			}
			y = Integer.parseInt(getAttr(tag, 67));
			String heightString = getAttrOrDefault(tag, 1, "-1");
			height = Integer.parseInt(heightString, 16);
			if (height < 0) {
			    height = page.defaultFill;
			}
			String id = getAttr(tag, 74);
			// The ids "header" and "footer" reuse the page's fixed areas. Any other id adds a new
			// DivBlock to the page. In every case its group is pushed, so content up to the
			// closing div goes into it.
			if (id.equals("header")) {
			    page.header.setArea(id, x, y, height);
			    page.pushGroup(page.header);
			}
			else if (id.equals("footer")) {
			    page.footer.setArea(id, x, y, height);
			    page.pushGroup(page.footer);
			}
			else {
			    DivBlock div = new DivBlock(id, x, y, height, alignIndex(getAttr(tag, 34)));
			    page.addElement(div);
			    page.pushGroup(div.getGroup());
			}
		    }
		    else if (tag.getName().equals("p") || 
			     tag.getName().equals("text")) {
			// Outside a page these tags are ignored, but the end tag still clears textTag.
			if (page != null) {
			    textTag = true;
			    // bold comes from keep_lf="yes", and italic is true only when style is exactly
			    // "bold".
			    bold = (getAttr(tag, 3).equals("yes"));
			    boolean italic = (getAttr(tag, 2).equals("bold"));
			    String detectEntities = getAttrOrDefault(tag, 77, "no");
			    detectEntities = detectEntities.toLowerCase();
			    // With filtered="yes", only the next text chunk is entity-decoded, and its raw
			    // form is kept in textStr.
			    entityTag = detectEntities.equals("yes");
			    // The default break colour is the page text colour written as hex, so a missing
			    // "color" leaves the break in the page text colour.
			    String breakColor = getAttrOrDefault(tag, 0, Integer.toHexString(page.textColor));
			    int color;
			    try {
				color = Integer.parseInt(breakColor, 16);
			    }
			    catch (Exception err) {
				color = page.textColor;
			    }
			    // Each p or text tag starts a new break. The text that follows is appended to it
			    // until the end tag clears textTag.
			    page.addBreak(color, bold, italic, alignIndex(getAttr(tag, 34)));
			}
		    }
		    else if (tag.getName().equals("br")) {
			// A br adds a break coloured with the page fill and aligned with index 1.
			page.addBreak(page.defaultFill, false, false, 1);
		    }
		    else if (tag.getName().equals("img") || 
			     (tag.getName().equals("image") && page != null)) {
			// The "img" branch does not check for a page, but "image" is only handled when a page
			// exists. The alignment is saved in level for any text source and for later audio
			// links.
			imageTag = true;
			level = alignIndex(getAttr(tag, 34));
			x = Integer.parseInt(getAttr(tag, 66));
			y = Integer.parseInt(getAttr(tag, 67));
			String imageSrc = getAttr(tag, 33);
			String source = Attribute.decode(imageSrc);
			// A non-empty decoded src adds the image at once and clears the flag. An empty src
			// leaves the flag set so that the tag's text is used as the source.
			if (source.length() > 0) {
			    page.addImage(source, x, y, level, parsingActivePage);
			    imageTag = false;
			}
		    }
		    else if (tag.getName().equals("sendtofriend")) {
			page.addInputButtons(getAttr(tag, 45), 
					     getAttr(tag, 53), 
					     getAttr(tag, 50), 
					     getAttr(tag, 56), 
					     alignIndex(getAttr(tag, 34)));
		    }
		    else if (tag.getName().equals("form")) {
			// Starts a form from target, method, keyword, filter and senduid. Later inputs and
			// options go to the page that received it.
			page.beginForm(getAttr(tag, 45), 
					 getAttr(tag, 46), 
					 getAttr(tag, 53), 
					 getAttr(tag, 85), 
					 getAttr(tag, 57));
		    }
		    else if (tag.getName().equals("input")) {
			level = alignIndex(getAttr(tag, 34));
			boolean selected = getAttr(tag, 55).equals("yes");
			boolean share = getAttr(tag, 65).equals("yes");
			String val = null;
			// "max" is used when present. Otherwise the fallback is "maxlength", which defaults to
			// "16".
			val = getAttrOrDefault(tag, 51, val); 
			if (val == null) {
			    val = getAttr(tag, 89);
			}
			textStr = getAttr(tag, 48);
			String decodedValue = Attribute.decode(textStr);
			page.addInput(getAttr(tag, 32), 
				      getAttr(tag, 47), 
				      decodedValue, 
				      getAttr(tag, 85), 
				      getAttr(tag, 50), 
				      getAttr(tag, 49), 
				      level , 
				      val, 
				      getAttr(tag, 52), 
				      getAttr(tag, 54), 
				      selected, 
				      share);
		    }
		    else if (tag.getName().equals("option")) {
			// Sets value and checked on the most recently added input.
			page.setLastInputValue(getAttr(tag, 48), 
					       getAttr(tag, 49));
		    }
		    else if (tag.getName().equals("a") || 
			     tag.getName().equals("link")) {
			String type = getAttr(tag, 32);
			String image = getAttr(tag, 27);
			level = alignIndex(getAttr(tag, 34));
			    
			// close and senduid are compared case-insensitively with "yes".
			boolean closeAfter = getAttr(tag, 79).
			    toLowerCase().equals("yes");
			boolean includeDeviceData = getAttrOrDefault(tag, 57, "no").
			    toLowerCase().equals("yes");
			    
			String detectEntities = getAttrOrDefault(tag, 77, "no");
			detectEntities = detectEntities.toLowerCase();
			entityTag = detectEntities.equals("yes");
			    
			// The action comes from the first non-empty value of attr, target and href. For
			// example, an empty attr and a target of "x" give "x".
			String action = getAttr(tag, 35);
			if (action.length() == 0) {
			    action = getAttr(tag, 45);
			}
			if (action.length() == 0) {
			    action = getAttr(tag, 73);
			}
			    
			// Decode the action contents as well			    
			String urlAction = Attribute.decode(action);
			// urlTarget starts as attr2. For SMS links it is replaced by txt, or by keyword when
			// txt is empty.
			String urlTarget =  getAttr(tag, 36);    
			String linkId = getAttr(tag, 70);
			int viewId = Integer.parseInt(linkId);
			String selectImage = getAttr(tag, 13);
			String unselImage = getAttr(tag, 14);
			String overlayImage = getAttr(tag, 80);
			int adjustX = alignIndex(getAttr(tag, 86));
			int adjustY = alignIndex(getAttr(tag, 87));
			String urlTarget2 = getAttr(tag, 78);
			if (type.equals("sms")) {
			    urlTarget = getAttr(tag, 16);
			    if (urlTarget.length() == 0) {
				urlTarget = getAttr(tag, 53);
			    }
			}
			else if (!type.equals("music") && 
				 !type.equals("video")) {
			    // For "wap" links with appendpv="true" and a brand suffix set, "_" plus the suffix
			    // is added, so "news" becomes "news_" followed by the suffix.
			    if (type.equals("wap")) {
				if (getAttr(tag, 72).equals("true")) {
				    if (MainMidlet.brandSuffix != null) {
					urlAction = urlAction + "_" + MainMidlet.brandSuffix;
				    }
				}
			    }
			    else if (!type.equals("dial") && 
				     !type.equals("call")) {
				// The Uid parameter is added for every type except sms, music, video, wap, dial
				// and call. A missing or empty msisdn property is sent as "0".
				if (includeDeviceData) {
				    String userMSISDN = MainMidlet.midlet.getAppProperty("msisdn");
				    if (userMSISDN == null || userMSISDN.equals("")) {
					userMSISDN = "0";
				    }
				    urlAction = urlAction + "?Uid=" + UrlEncoder.encode(userMSISDN);
				}
			    }
			}
			    
			// The refresh attribute is parsed as a view id and defaults to -1. A value of 0 or
			// more makes a view link whose condition defaults to "midlet.var.updates".
			if (viewId >= 0) {
			    if (urlTarget2 == null || urlTarget2.length() == 0) {
				urlTarget2 = "midlet.var.updates";
			    }
			    page.addLink(type, viewId, 5, urlAction, urlTarget, image, level, false, urlTarget2);
			}
			else if ((selectImage != null && selectImage.length() > 0) ||
				 (unselImage != null && unselImage.length() > 0)) {
			    if (selectImage != null) {
				selectImage = Attribute.decode(selectImage);
			    }
			    if (unselImage != null) {
				unselImage = Attribute.decode(unselImage);
			    }
			    if (overlayImage != null) {
				overlayImage = Attribute.decode(overlayImage);
			    }
			    // Image links take their position from the width and height attributes as decimal
			    // numbers. Both default to 0.
			    int ax = Integer.parseInt(getAttr(tag, 66));
			    int ay = Integer.parseInt(getAttr(tag, 67));
			    page.addImageLink(type, 
					      urlAction, 
					      ax, 
					      ay, 
					      selectImage,  
					      unselImage, 
					      overlayImage, 
					      level, 
					      adjustX, 
					      adjustY, 
					      parsingActivePage);
			}
			else {
			    // With no view id and no images, the link is text. The linkTag set below makes the
			    // following text its label.
			    page.addTextLink(type, 
					     urlAction, 
					     urlTarget, 
					     image, 
					     level, 
					     closeAfter);
			}
			// Set for all three link kinds, so text up to the closing a or link tag goes through
			// addLinkText.
			linkTag = true;    
		    }
		    else if (tag.getName().equals("table")) {
			// This flag tells td cells that a table is open. Only the end of table clears it.
			tableTag = true;
			int align = alignIndex(getAttr(tag, 34));

			String xAttr = getAttr(tag, 66);
			int tableWidth = Integer.parseInt(xAttr);
			// A width of 0, which is the default, makes the table as wide as the current group.
			if (tableWidth == 0) {
			    tableWidth = page.currentGroup().width;
			}

			String fillString = getAttrOrDefault(tag, 1, "-1");
			// The fills are parsed as hex from "bgcolor" and "selbgcolor", defaulting to -1
			// when missing.
			int fill = Integer.parseInt(fillString, 16);

			String selectedFillString = getAttrOrDefault(tag, 11, "-1");
			int selectedFill = Integer.parseInt(selectedFillString, 16);

			String tableColsString = getAttr(tag, 69);
			// "columns" is read as a decimal count and defaults to 1.
			int tableCols = Integer.parseInt(tableColsString);

			String tableTypeString = getAttr(tag, 88);
			tableTypeString = tableTypeString.toLowerCase();
			// navigation maps to a mode: "grid" gives 1, "grid-custom" gives 2, "row" gives
			// MODE_ROW, and anything else gives MODE_PLAIN.
			int tableType = TableNavigator.MODE_PLAIN; // default
			if (tableTypeString.equals("grid")) {
			    tableType = 1;
			}
			else if (tableTypeString.equals("grid-custom")) {
			    tableType = 2;
			}
			else if (tableTypeString.equals("row")) {
			    tableType = TableNavigator.MODE_ROW;
			}
			    
			// The new table is kept in the local table variable, so the next td cells and the end
			// of table refer to it.
			table = new TableNavigator(11,
						   null,
						   align,
						   tableWidth,
						   fill,
						   selectedFill,
						   tableCols,
						   tableType);
			page.addElement(table);
		    }
		    else if (tag.getName().equals("td")) {
			// A td outside a table gets its own full-width, one-column plain table filled with the
			// page colour. tableTag stays false, so every such td creates another table.
			if (tableTag == false) {
			    table = new TableNavigator(11,
						       null,
						       1,
						       canvas.getWidth(),
						       page.defaultFill,
						       page.defaultFill,
						       1,
						       TableNavigator.MODE_PLAIN);
			    page.addElement(table);
			}
			String colWidthString = getAttr(tag, 66);
			int colWidth = Integer.parseInt(colWidthString);
			String colHeightString = getAttr(tag, 67);
			int colHeight = Integer.parseInt(colHeightString);
			String valignString = getAttr(tag, 68);
			// The valign is mapped through alignIndex, so names outside ALIGN_NAMES become 1.
			int valign = alignIndex(valignString);
			String fillString = getAttrOrDefault(tag, 1, "-1");
			int fill = Integer.parseInt(fillString, 16);
			// The cell's group is pushed so that content up to the closing td is placed in it.
			// Width and height are decimal and default to 0.
			page.pushGroup(table.addCell(colWidth, colHeight, valign, fill));
		    }
		    else if (tag.getName().equals("alert")) {
			// The audio is only played if the seq value is greater
			// than the seq value previously received.
			String alertId = getAttr(tag, 74);
			// Only "audio" alerts with a non-empty seq do anything. Other types are ignored.
			String type = getAttr(tag, 32);
			String seq = getAttr(tag, 75);
			String href = getAttr(tag, 45);
			String cycles = getAttr(tag, 78);
			String alertUrl = Attribute.decode(href);
			try {
			    if (type.equals("audio") && seq.length() > 0) {
				// Acquire the parameter store
				RecordStorage fieldStore = RecordStorage.getInstance("PPFieldStore");
				// seq is decimal. A non-numeric value falls into the catch below and the alert is
				// skipped.
				int newSeq = Integer.parseInt(seq);
				Integer lastAlert = null;
				// A negative seq becomes 0 and skips the lookup, so lastAlert stays null and the
				// alert always plays.
				if (newSeq < 0) {
				    newSeq = 0;
				}
				else { 
				    // The last sequence is looked up in the in-memory map first, then in the
				    // "alert.seq" section of the store. A stored value is cached in the map.
				    lastAlert = (Integer)canvas.linkCounters.get(alertId);
				    if (lastAlert == null) {
					String storedSeq = fieldStore.getInSection("alert.seq", alertId);
					if (storedSeq != null) {
					    lastAlert = new Integer(Integer.parseInt(storedSeq));
					    canvas.linkCounters.put(alertId, lastAlert);
					}
				    }
				}
				// The alert plays if no earlier sequence is known or the new one is higher. For
				// example, with 4 stored, seq 5 plays and seq 4 does not.
				if (lastAlert == null || 
				    newSeq > lastAlert.intValue()) {
				    if (alertUrl.startsWith("local://")) {
					alertUrl = alertUrl.substring(8);
				    }
				    if (cycles == null || cycles.length() == 0) {
					cycles = "midlet.var.alerts";
				    }
				    // The music link is added with its flag set to true, which is false for the
				    // audio tag, and with a condition that defaults to "midlet.var.alerts".
				    page.addLink("music",  
						 1, 
						 0, 
						 alertUrl, 
						 "", 
						 "", 
						 level, 
						 true, 
						 cycles); 
				    // The raw seq string is stored, so the next parse compares against it even
				    // after a restart.
				    canvas.linkCounters.put(alertId, new Integer(newSeq));
				    fieldStore.putInSection("alert.seq", alertId, seq);
				}
			    }
			}
			catch (Exception e) {
			    // Any failure in the alert, such as a bad number or a store problem, is printed,
			    // and parsing goes on with the next tag.
			    e.printStackTrace();
			}
		    }
		    else if (tag.getName().equals("audio")) {
			// Plays the audio from the given clip
			String soundSrc = getAttr(tag, 71);
			if (soundSrc.startsWith("local://")) {
			    soundSrc = soundSrc.substring(8);
			}
			// The clip is added as a music link with no condition.
			page.addLink("music", 1, 0, soundSrc, "", "", level, false, null); 
		    }
		    else if(tag.getName().equals("!--")) {
			// Detect comments that are wrapped in <-- -->
			commentTag = true;
		    }
		    // Tags that are not recognised are skipped without an error.
		    break; // parse end
		}							
	    }
	    
	} catch (NullPointerException e) {
	    // A null pointer, for example a tag that needs a page when none is open, stops parsing
	    // quietly. The pages added so far stay.
	    e.printStackTrace();
	} catch (IOException e) {
	    // Show the error at the end of the last page
	    if (canvas.pages.size() > 0) {
		// The read error is shown on the page added last as a red break and message. If there are
		// no pages, nothing is shown.
		Page page1 = (Page)canvas.pages.lastElement();
		page1.addBreak(0xff0000, false, false, 1);
		page1.appendToLastText("cannot_parse: ".concat(e.toString()), null);
	    }
	} catch (OutOfMemoryError e) {
	    // Running out of memory is the only case reported to the caller, which in onLoaded stops
	    // the browser.
	    throw new ParseError();
	}
    }

    // Adds a page showing the error message and hides the softkeys; does not throw
    private void showError(String pageUrl, String errorMessage) {
		 
	// The error page is white with black text, and the message sits on a red break.
	Page errorPage = new Page(pageUrl, null, 0);
	errorPage.defaultFill = 0xffffff;
	errorPage.textColor = 0x0; 
	errorPage.addBreak(0xff0000, false, false, 1);
	errorPage.appendToLastText(errorMessage, null);
	// The page is appended straight to the canvas page list without an id, so it comes after any
	// pages already loaded.
	canvas.pages.addElement(errorPage);
	canvas.menuBarVisible = false;
    }
	      
    /**
     * Returns the value of the attribute named at index, or the default at the same index when the
     * tag lacks it or a null pointer occurs. For example, an img without align gives "center".
     */
    private static String getAttr(XmlTag tag, int index) {		
	try {
	    // An index outside either table gives null rather than a default.
	    if (index >= attrNames.length || index >= attrDefaults.length) {
		// No such attribute
		return null;
	    }
	    Attribute attr = tag.attribute(attrNames[index]);
	    if (attr != null) {
		return attr.getValue();
	    }
	} catch (NullPointerException e) {
	}
	// Reached when the attribute is absent and also after a caught null pointer.
	return attrDefaults[index];
    }
						
    /**
     * Works like getAttr, but a missing attribute gives the caller's alt value instead of the
     * table default. For example, index 76 with alt "yes" gives "yes" when history is absent.
     */
    private static String getAttrOrDefault(XmlTag tag, 
					   int index, 
					   String alt) {
	try {
	    if (index >= attrNames.length || index >= attrDefaults.length) {
		// No such attribute
		return null;
	    }
	    // The table default is never used here, so getAttrOrDefault(tag, 51, null) gives null when
	    // the attribute is missing.
	    Attribute attr = tag.attribute(attrNames[index]);
	    if (attr == null) {
		return alt;
	    }
	    return attr.getValue();
	} catch (NullPointerException e) {
	}
	return alt;
    }

    /**
     * Returns the position of s in Element.ALIGN_NAMES, matched exactly and case-sensitively. A
     * null s throws NullPointerException.
     */
    private static int alignIndex(String s) {
	for (int i = 0; i < Element.ALIGN_NAMES.length; i++) {
	    if (s.equals(Element.ALIGN_NAMES[i])) 
		return i;
	}
	// Any name not in the list maps to 1.
	return 1;
    }

}
