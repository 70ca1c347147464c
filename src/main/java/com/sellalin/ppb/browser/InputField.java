/*
 * Implements a form control on a browser page that is either a phone-number text field or a submit
 * button, chosen by a case-insensitive type string. The page sizes the control with measureHeight
 * and draws it with paint, which shifts the element's x for alignment and then restores it.
 * Activating a text field replaces the display with a TextBox, and commandAction stores the
 * trimmed entry on OK before switching back to the browser canvas. Activating the submit button
 * reads the value of a text field on the same page. It then asks the device actions to send an SMS
 * to the recipient built from the prefix, the optional Reference property and the number, or shows
 * a popup when no number was entered.
 */
package com.sellalin.ppb.browser;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

final class InputField implements CommandListener {

    /**
     * The index of each string is the matching TYPE_ constant, and indexOfType maps the
     * constructor's type text onto it.
     */
    private final static String[] modes = { "text", "submit" };

    private final static int TYPE_TEXT = 0;
    private final static int TYPE_SUBMIT = 1;

    /**
     * Both commands are shared by all instances, and commandAction tells OK from Back by comparing
     * against these exact objects.
     */
    private static Command backCommand = new Command("Back", Command.BACK, 1);
    private static Command okCommand = new Command("OK", Command.OK, 1);

    /**
     * Set after a page is activated or laid out again, so the next paint draws the whole page
     * without clipping; cleared by that paint.
     */
    static boolean repaintAll = false;

    /**
     * Holds TYPE_TEXT, TYPE_SUBMIT, or -1 for an unknown or null type; with -1, activate and paint
     * do nothing.
     */
    private int type;
    private TextBox textBox = null;

    // Attributes:

    private String label;
    private String recipient;
    /**
     * Start of the SMS body sent by the submit button, taken from the constructor's value
     * argument.
     */
    private String prefix;
    private String caption;
    /**
     * Character limit of the TextBox opened by activate.
     */
    private int maxLength = 15;
    /**
     * The number entered in the text field, which stays null until the editor is closed with OK.
     */
    private String value;
    /**
     * A value of 3 centres the control within availWidth, 2 puts its right edge at el.right, and
     * any other value leaves it at el.x.
     */
    private int align = 0;
    private String reference = null;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    /**
     * Gap in pixels above a text field's label; buttons do not use it.
     */
    private int padding = 2;

    public InputField(String type, String recipient, String value,
            String label, String caption, int align) {
        // getAppProperty yields null when the MIDlet defines no such attribute, and a null
        // reference is then left out of the SMS body.
        reference = MainMidlet.midlet.getAppProperty("Reference");
        this.type = indexOfType(type);
        this.recipient = recipient;
        this.prefix = value;
        // A null label falls back to a default prompt, while an empty string is kept and makes
        // paint skip the label.
        if (label == null)
            this.label = "Your friend's number:";
        else
            this.label = label;
        this.caption = caption;
        this.align = align;
    }

    /**
     * Opens the editor of a text field, or sends the entered number for a
     * submit button.
     */
    final void activate(Page smsPage) {
        
        switch (this.type) {
            case TYPE_TEXT:
                String tbLabel = "Edit " + label;
                // Each activation builds a fresh, empty editor, so pressing OK replaces the
                // previous value instead of editing it.
                textBox = new TextBox(tbLabel, "", maxLength,
                        TextField.PHONENUMBER);
                textBox.addCommand(backCommand);
                textBox.addCommand(okCommand);
                textBox.setCommandListener(this);
                // Control comes back to the browser only through commandAction.
                Display.getDisplay(MainMidlet.midlet).setCurrent(textBox);
                break;

            case TYPE_SUBMIT:
                
                String phoneNumber = "";

                // find the text field
                for (int i = 0; i < smsPage.links.size(); i++) {
                    Element el;

                    // Link elements of type 9 carry an InputField as payload, and only text-field
                    // payloads supply the number.
                    if ((el = smsPage.getLinkElement(i)).type == 9) {
                        InputField inpField = (InputField) el.payload;
                        if (inpField.type == TYPE_TEXT) {
                            phoneNumber = inpField.value;
                        }
                    }
                }

                // A text field never confirmed with OK still holds null, so both null and empty
                // input stop here.
                if (phoneNumber == null || "".equals(phoneNumber) ) {
                    // display popup message
                    PopupMessage.getInstance().show(
                            "A phone number must be entered and it must start"
                                   + " with an international prefix.");
                    // The mode is set after show, so it governs how the next show call handles
                    // line breaks, not this message.
                    PopupMessage.getInstance().setMode(2);
                    MainMidlet.midlet.canvas.popupVisible = true;
                    return;
                } 
                
                String smsUrl;
                // Example: prefix P, reference R and number N give "P R N"; without a reference
                // the body is "P N".
                if (reference != null) {
                    smsUrl = prefix + ' ' + reference + ' ' + phoneNumber;
                } else {
                    smsUrl = prefix + ' ' + phoneNumber;
                }
                
                // do sms
                MainMidlet.midlet.canvas.deviceActions.sendSmsAsync(this.recipient, smsUrl);
                break;
            default:
        }
    }

    final int measureHeight(Element el) {
        int fontHeight = font.getHeight();
        // Only the font height is recorded as the element's height.
        el.height = fontHeight;
        return el.height;
    } // measureHeight

    /**
     * paint method
     */
    final void paint(Graphics g, int offsetX, int offsetY, Element el,
            int availWidth, int docColor, int focusColor, boolean focused) {
        int w;
        int inputFieldWidth;
        int inputFieldTop;
        int elX;
        int innerW, innerH;

        g.setFont(font);

        switch (this.type) {
            case TYPE_TEXT:

                // The box is wide enough for sixteen digits of this font plus 4 pixels, whatever
                // the current value. When centred with availWidth 120 and a width of 80, el.x
                // moves right by 20.
                inputFieldWidth = font.stringWidth("1234567890121234") + 4;
                // Saves the layout x, because alignment changes el.x only for the length of this
                // paint.
                elX = el.x;

                if (this.align == 3) {
                    el.x += (availWidth - inputFieldWidth) / 2;
                } else if (this.align == 2) {
                    el.x = el.right - inputFieldWidth;
                }

                inputFieldTop = offsetY + this.padding;

                // draw label
                if (null != this.label && !"".equals(this.label)) {
                    g.setColor(docColor);
                    w = this.font.stringWidth(this.label);
                    g.drawString(label, offsetX + el.x, inputFieldTop,
                            Graphics.TOP | Graphics.LEFT);
                    // Pushes the box below the label by one line height.
                    inputFieldTop += this.font.getHeight();
                }

                innerW = this.font.stringWidth("1234567890121234") + 4;
                innerH = this.font.getHeight();

                g.setColor(0x00FFFFFF);
                g.fillRect(offsetX + el.x, inputFieldTop, innerW, innerH);
                if (focused) {
                    g.setColor(focusColor);
                } else {
                    g.setColor(0x00000000);
                }

                g.drawRect(offsetX + el.x, inputFieldTop, innerW, innerH);

                // The sunken frame starts one pixel above the box top and is 2 pixels wider than
                // the box.
                drawSunkenFrame(g, font, el, offsetX, inputFieldTop - 1,
                        innerW + 2);

                // draw value
                if (null != this.value) {
                    g.setColor(0x00000000);
                    g.drawString(this.value, offsetX + el.x + 4, inputFieldTop,
                            Graphics.TOP | Graphics.LEFT);
                }
                // Restores the layout x so the next paint starts again from the unaligned
                // position.
                el.x = elX;
                break;
            case TYPE_SUBMIT:
                // draw border
                inputFieldWidth = font.stringWidth(caption) + 8;
                g.setColor(0x00999999);
                elX = el.x;

                if (this.align == 3) {
                    el.x += (availWidth - inputFieldWidth) / 2;
                } else if (this.align == 2) {
                    el.x = el.right - inputFieldWidth;
                }

                // Draws the gray face first, then the outline in the focus colour or black on top
                // of it.
                g.fillRect(offsetX + el.x, offsetY, inputFieldWidth,
                        font.getHeight() + 4);
                if (focused) {
                    g.setColor(focusColor);
                } else {
                    g.setColor(0x00000000);
                }

                g.drawRect(offsetX + el.x, offsetY, inputFieldWidth,
                        font.getHeight() + 4);

                drawRaisedFrame(g, font, el, offsetX, offsetY + 1,
                        inputFieldWidth);

                // draw button
                g.setColor(0x00000000);
                inputFieldTop = offsetY + 2;
                g.drawString(caption, offsetX + el.x + 4, inputFieldTop,
                        Graphics.TOP | Graphics.LEFT);
                el.x = elX;
            default:
        }
    }

    /** Draws the dark top/left and light bottom/right edges of a text field. */
    private static void drawSunkenFrame(Graphics g, Font font, Element el,
            int offsetX, int top, int width) {
        // Draws the dark top and left edges first, then the light right and bottom edges one pixel
        // inside the width.
        g.setColor(0x005A5A5A);
        int left = el.x + 1 + offsetX;
        g.drawLine(left, top, left, top + font.getHeight());
        g.drawLine(el.x + 1 + offsetX, top, el.x + width - 1 + offsetX, top);
        g.setColor(0x00D4D0C8);
        int right = el.x + width - 1 + offsetX;
        g.drawLine(right, top + 1, right, top + font.getHeight());
        int bottomX = el.x + 2 + offsetX;
        int bottom = top + font.getHeight();
        g.drawLine(bottomX, bottom, el.x + width - 1 + offsetX, bottom);
    }

    /** Draws the light top/left and dark bottom/right edges of a button. */
    private static void drawRaisedFrame(Graphics g, Font font, Element el,
            int offsetX, int top, int width) {
        g.setColor(0x00D4D0C8);
        int left = el.x + 1 + offsetX;
        g.drawLine(left, top, left, top + font.getHeight() + 2);
        g.drawLine(el.x + 1 + offsetX, top, el.x + width - 1 + offsetX, top);
        g.setColor(0x005A5A5A);
        int right = el.x + width - 1 + offsetX;
        g.drawLine(right, top + 1, right, top + font.getHeight() + 2);
        int bottomX = el.x + 1 + offsetX;
        int bottom = top + font.getHeight() + 2;
        g.drawLine(bottomX, bottom, el.x + width - 2 + offsetX, bottom);
    }

    /**
     * Called for both Back and OK; only OK stores the entry, so Back keeps the previous value.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {

            value = textBox.getString().trim();
        }
        // Detaches the commands and listener and drops the reference, so activate builds a new
        // TextBox next time.
        textBox.removeCommand(okCommand);
        textBox.removeCommand(backCommand);
        textBox.setCommandListener(null);
        textBox = null;

        Display.getDisplay(MainMidlet.midlet)
                .setCurrent(MainMidlet.midlet.canvas);
        // Repaints the links of the scroll buffer after returning, only when one exists.
        if (MainMidlet.midlet.canvas.marquee.getImage() != null) {
            MainMidlet.midlet.canvas.marquee.refresh(true);
        }
    }

    /**
     * @return the label
     */
    public final String getLabel() {
        return label;
    }

    private static int indexOfType(String type) {
        for (int i = 0; i < modes.length; i++) {
            // Compares the lower-cased type, so "Submit" and "SUBMIT" both match; a null type
            // matches nothing and yields -1.
            if (type != null && type.toLowerCase().equals(modes[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the type
     */
    public final int getType() {
        return type;
    }

    /**
     * @return the font
     */
    public final Font getFont() {
        return font;
    }
}
