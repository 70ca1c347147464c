package com.sellalin.ppb.browser;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.Settings;
import unnamed.UrlEncoder;

/**
 * Form input of a page (element type 8): a text or password field, a dropbox, a checkbox, a radio
 * button, a hidden value or a submit button. The inputs of one form share a form index; submit
 * sends them all to the form's URL.
 */
final class FormInput implements CommandListener {

    /**
     * Index in this array is the input type. Page relies on text 0, password 1 and submit 6, so the
     * order must not change.
     */
    private final static String[] types = { "text", "password", "dropbox",
            "checkbox", "radio", "hidden", "submit" };

    /**
     * Each constant is the index of its name in types.
     */
    private final static int TYPE_TEXT = 0;
    private final static int TYPE_PASSWORD = 1;
    private final static int TYPE_DROPBOX = 2;
    private final static int TYPE_CHECKBOX = 3;
    private final static int TYPE_RADIO = 4;
    private final static int TYPE_HIDDEN = 5;
    private final static int TYPE_SUBMIT = 6;

    /**
     * Shared by every input; commandAction compares by identity.
     */
    private static Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * Shared like backCommand, so each editor must remove both before it is dropped.
     */
    private static Command okCommand = new Command("OK", Command.OK, 1);

    int inputType;
    /**
     * The initial value of a text or password field; reset restores it.
     */
    String defaultText;
    String name;
    /**
     * Size of the control, without the label line of text fields and dropboxes.
     */
    int inputWidth;
    int inputHeight;

    /**
     * Current value of a text or password field; the sent value of the other types.
     */
    private String value;
    private String label;
    private boolean checked;
    private boolean initialChecked;
    private int maxLength;
    private String ttype;
    private boolean required;
    private int formIndex;
    private String formMethod;
    private String formUrl;
    private String sendUid;

    // Dropbox options (String values)
    private Vector options = new Vector();
    private int selectedOption = -1;
    private int initialOption = -1;

    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    private TextBox textBox = null;
    private List list = null;

    /**
     * An unknown type is handled as a text field. filter, share, formName, formKeyword and
     * selected are not used.
     */
    FormInput(String type, String name, String value, String filter,
            String label, String checked, String maxLength, String ttype,
            int align, boolean share, boolean required, int formIndex,
            String formName, String formMethod, String formKeyword,
            String formUrl, String selected, String sendUid) {
        // A null or unknown type becomes TYPE_TEXT.
        this.inputType = indexOfType(type);
        this.name = (name == null) ? "" : name;
        this.value = (value == null) ? "" : value;
        this.defaultText = this.value;
        this.label = (label == null) ? "" : label;
        this.initialChecked = isYes(checked);
        this.checked = this.initialChecked;
        // 50 is used when maxLength is null (trim throws inside the try), not a number, zero or
        // negative.
        this.maxLength = 50;
        try {
            this.maxLength = Integer.parseInt(maxLength.trim());
        } catch (Exception e) {
        }
        if (this.maxLength <= 0) {
            this.maxLength = 50;
        }
        // Lower-cased so textConstraint can compare against lowercase names.
        this.ttype = (ttype == null) ? "any" : ttype.toLowerCase();
        this.required = required;
        this.formIndex = formIndex;
        this.formMethod = formMethod;
        this.formUrl = formUrl;
        this.sendUid = sendUid;
        // Runs last because the size depends on the type and the label set above.
        updateSize();
    }

    /**
     * True when the value, the checked state or the chosen option differs from the initial one.
     */
    final boolean isDirty() {
        switch (inputType) {
            case TYPE_TEXT:
            case TYPE_PASSWORD:
                // The null check matches reset, which treats a null default as "".
                return !value.equals(defaultText == null ? "" : defaultText);
            case TYPE_CHECKBOX:
            case TYPE_RADIO:
                return checked != initialChecked;
            case TYPE_DROPBOX:
                return selectedOption != initialOption;
            default:
                return false;
        }
    }

    final void reset() {
        value = (defaultText == null) ? "" : defaultText;
        checked = initialChecked;
        selectedOption = initialOption;
    }

    /**
     * Adds an option to a dropbox; "yes" selects it. Other types ignore it.
     */
    final void addOption(String value, String checked) {
        if (inputType != TYPE_DROPBOX) {
            return;
        }
        options.addElement((value == null) ? "" : value);
        if (isYes(checked)) {
            // When several options say "yes", the last one wins and is also what reset restores.
            selectedOption = options.size() - 1;
            initialOption = selectedOption;
        }
        // A dropbox widens to fit its longest option, so the size is recomputed per option.
        updateSize();
    }

    /**
     * Sets el.height, and el.lastY to el.y so inline text after the input starts on its first
     * line. A text field or dropbox with a label has the label on its own line above the box.
     */
    final int measure(Element el, int availWidth) {
        int h;
        switch (inputType) {
            case TYPE_TEXT:
            case TYPE_PASSWORD:
            case TYPE_DROPBOX:
                h = inputHeight;
                // The label takes its own line above the box.
                if (label.length() > 0) {
                    h += font.getHeight();
                }
                break;
            case TYPE_HIDDEN:
                // A hidden input takes no space and paints nothing.
                h = 0;
                break;
            default:
                h = inputHeight;
        }
        el.height = h;
        el.lastY = el.y;
        return el.height;
    }

    /**
     * x and y already include the group and element offsets. Every part that can change is
     * painted over in full, so repainting a link in place needs no background.
     */
    final void paint(Graphics g, int x, int y, Element el, int width,
            int textColor, int focusColor, boolean focused) {
        if (inputType == TYPE_HIDDEN) {
            return;
        }
        Font oldFont = g.getFont();
        g.setFont(font);
        int fh = font.getHeight();
        // Black when not focused, so the frame is always painted over in full.
        int border = focused ? focusColor : 0x00000000;
        int left = x + alignOffset(el, inputWidth);
        int top = y;

        switch (inputType) {
            case TYPE_TEXT:
            case TYPE_PASSWORD:
            case TYPE_DROPBOX:
                if (label.length() > 0) {
                    g.setColor(textColor);
                    g.drawString(label, left, top, Graphics.TOP | Graphics.LEFT);
                    top += fh;
                }
                g.setColor(0x00FFFFFF);
                g.fillRect(left, top, inputWidth, inputHeight);
                g.setColor(border);
                g.drawRect(left, top, inputWidth - 1, inputHeight - 1);
                TextRenderer.drawSunkenBorder(g, left + 1, top + 1, inputWidth - 3, inputHeight - 3);

                // 2 px of padding on each side. With inputWidth 80 and fh 12, a dropbox keeps 76 -
                // 13 = 63 px for text.
                int textRoom = inputWidth - 4;
                String shown;
                if (inputType == TYPE_DROPBOX) {
                    shown = selectedValue();
                    textRoom -= fh + 1;
                    // The marker sits in the last fh + 1 pixels of the box, which updateSize added
                    // to the width.
                    drawMarker(g, left + inputWidth - fh - 1, top, fh, inputHeight, border);
                } else if (inputType == TYPE_PASSWORD) {
                    // Stars keep the length but hide the characters.
                    shown = stars(value.length());
                } else {
                    shown = value;
                }
                drawClipped(g, shown, left + 2, top + 2, textRoom, fh);
                break;

            case TYPE_CHECKBOX:
            case TYPE_RADIO:
                if (inputType == TYPE_CHECKBOX) {
                    g.setColor(0x00FFFFFF);
                    g.fillRect(left, top, fh, fh);
                    g.setColor(border);
                    g.drawRect(left, top, fh - 1, fh - 1);
                    if (checked) {
                        // a tick, two pixels thick
                        g.setColor(0x00000000);
                        // With fh 12 the short stroke runs from (2, 5) to (5, 8) and the long one
                        // on to (9, 2), relative to left and top.
                        int midX = left + fh / 2 - 1;
                        int bottom = top + fh - 4;
                        for (int i = 0; i < 2; i++) {
                            g.drawLine(left + 2, top + fh / 2 - 1 + i, midX, bottom + i);
                            g.drawLine(midX, bottom + i, left + fh - 3, top + 2 + i);
                        }
                    }
                } else {
                    g.setColor(0x00FFFFFF);
                    g.fillArc(left, top, fh - 1, fh - 1, 0, 360);
                    g.setColor(border);
                    g.drawArc(left, top, fh - 1, fh - 1, 0, 360);
                    // The dot has diameter fh - 7, so it is skipped when that would be zero or
                    // less.
                    if (checked && (fh > 7)) {
                        g.setColor(0x00000000);
                        g.fillArc(left + 3, top + 3, fh - 7, fh - 7, 0, 360);
                    }
                }
                if (label.length() > 0) {
                    g.setColor(textColor);
                    g.drawString(label, left + fh + 4, top, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case TYPE_SUBMIT:
                TextRenderer.drawButton(g, left, top, inputWidth - 1, inputHeight - 1);
                g.setColor(border);
                g.drawRect(left, top, inputWidth - 1, inputHeight - 1);
                g.setColor(0x00000000);
                g.drawString(caption(), left + 4, top + 2, Graphics.TOP | Graphics.LEFT);
                break;

            default:
        }
        // Restored so the caller's later text uses its own font.
        g.setFont(oldFont);
    }

    /**
     * Opens the editor of a text field or the option list of a dropbox, toggles a checkbox,
     * checks a radio button, or sends the form of a submit button.
     */
    final void edit(Page page) {
        switch (inputType) {
            case TYPE_TEXT:
            case TYPE_PASSWORD:
                openTextBox();
                break;
            case TYPE_DROPBOX:
                openList();
                break;
            case TYPE_CHECKBOX:
                checked = !checked;
                MainMidlet.midlet.canvas.requestRepaint();
                break;
            case TYPE_RADIO:
                checkRadio(page);
                MainMidlet.midlet.canvas.requestRepaint();
                break;
            case TYPE_SUBMIT:
                submit(page);
                break;
            default:
        }
    }

    /**
     * Handles the editor and the option list. OK stores the text and a choice selects the option;
     * Back keeps the previous value. Both return to the canvas.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Compared by identity, since only the box or list this input opened is handled.
        if ((textBox != null) && (displayable == textBox)) {
            if (command == okCommand) {
                value = textBox.getString();
            }
            // The commands are shared by every input, so they are detached before the box is
            // dropped.
            textBox.removeCommand(okCommand);
            textBox.removeCommand(backCommand);
            textBox.setCommandListener(null);
            textBox = null;
        } else if ((list != null) && (displayable == list)) {
            if (command == List.SELECT_COMMAND) {
                int index = list.getSelectedIndex();
                // getSelectedIndex gives -1 when nothing is selected; the previous option is then
                // kept.
                if (index >= 0) {
                    selectedOption = index;
                }
            }
            list.removeCommand(backCommand);
            list.setCommandListener(null);
            list = null;
        }

        BrowserCanvas canvas = MainMidlet.midlet.canvas;
        Display.getDisplay(MainMidlet.midlet).setCurrent(canvas);
        if (canvas.marquee.getImage() != null) {
            canvas.marquee.refresh(true);
        }
        canvas.requestRepaint();
    }

    private void openTextBox() {
        String title = (label.length() > 0) ? label : name;
        String text = value;
        // TextBox throws IllegalArgumentException when the text is longer than the maximum size.
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
        int constraint = textConstraint();
        try {
            textBox = new TextBox(title, text, maxLength, constraint);
        } catch (IllegalArgumentException e) {
            // the value does not suit the constraint
            textBox = new TextBox(title, "", maxLength, constraint);
        }
        textBox.addCommand(okCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
        Display.getDisplay(MainMidlet.midlet).setCurrent(textBox);
    }

    private void openList() {
        // An empty dropbox opens nothing.
        if (options.isEmpty()) {
            return;
        }
        String title = (label.length() > 0) ? label : name;
        // An IMPLICIT list reports a choice as List.SELECT_COMMAND to commandAction.
        list = new List(title, List.IMPLICIT);
        for (int i = 0; i < options.size(); i++) {
            list.append((String) options.elementAt(i), null);
        }
        if (selectedOption >= 0) {
            list.setSelectedIndex(selectedOption, true);
        }
        list.addCommand(backCommand);
        list.setCommandListener(this);
        Display.getDisplay(MainMidlet.midlet).setCurrent(list);
    }

    /**
     * Checks this radio button and unchecks the others of the same name in the same form.
     */
    private void checkRadio(Page page) {
        // Only the links of the page are searched, so a radio button that is not a link is never
        // unchecked.
        for (int i = 0; i < page.links.size(); i++) {
            Element el = page.getLinkElement(i);
            if (el.type == 8) {
                FormInput other = (FormInput) el.payload;
                if ((other.inputType == TYPE_RADIO)
                        && (other.formIndex == formIndex)
                        && other.name.equals(name)) {
                    other.checked = false;
                }
            }
        }
        // Set after the loop, which has also unchecked this button.
        checked = true;
    }

    /**
     * Sends the inputs of this form. When a required input is empty an error dialog is shown and
     * nothing is sent. Post sends the values as the body, get appends them to the URL.
     */
    private void submit(Page page) {
        BrowserCanvas canvas = MainMidlet.midlet.canvas;
        StringBuffer data = new StringBuffer();
        // Fields are sent in the order of the page links.
        for (int i = 0; i < page.links.size(); i++) {
            Element el = page.getLinkElement(i);
            if (el.type != 8) {
                continue;
            }
            FormInput field = (FormInput) el.payload;
            if (field.formIndex != formIndex) {
                continue;
            }
            // The first empty required field stops the submit, even before the URL is checked.
            if (field.required && field.isEmpty()) {
                canvas.showErrorDialog(2);
                return;
            }
            String sent = field.sentValue();
            // Null means the field sends nothing: an unchecked checkbox or radio button, or a
            // submit button.
            if (sent != null) {
                if (data.length() > 0) {
                    data.append('&');
                }
                // Pairs are joined as "name=value&other=value2".
                data.append(UrlEncoder.encode(field.name)).append('=')
                        .append(UrlEncoder.encode(sent));
            }
        }
        if (isYes(sendUid)) {
            // "0" is sent when the msisdn property is missing or empty.
            String uid = MainMidlet.midlet.getAppProperty("msisdn");
            if ((uid == null) || (uid.length() == 0)) {
                uid = "0";
            }
            if (data.length() > 0) {
                data.append('&');
            }
            data.append("Uid=").append(UrlEncoder.encode(uid));
        }

        // Without a URL nothing is sent, after the required checks have passed.
        if ((formUrl == null) || (formUrl.length() == 0)) {
            return;
        }
        String query = data.toString();
        // The URL may name settings, as page actions do
        String target = Settings.resolve(formUrl, null);
        // As a followed link, so that Back on the answer shows the form and Cancel drops its entry
        BrowserCanvas.state = 1;
        // Case-insensitive; any other method, or none, is sent as get.
        if ((formMethod != null) && formMethod.toLowerCase().equals("post")) {
            canvas.recordHistory(target, true);
            canvas.startRequest(target, "post",
                    "application/x-www-form-urlencoded", query);
        } else {
            StringBuffer url = new StringBuffer(target);
            if (query.length() > 0) {
                // "a?x=1" with "b=2" gives "a?x=1&b=2"; "a" gives "a?b=2".
                url.append((target.indexOf('?') >= 0) ? '&' : '?').append(query);
            }
            canvas.gotoPage(url.toString(), true, false);
        }
    }

    /**
     * An empty text, password or dropbox value, or an unchecked checkbox.
     */
    private boolean isEmpty() {
        switch (inputType) {
            case TYPE_TEXT:
            case TYPE_PASSWORD:
                return value.length() == 0;
            case TYPE_DROPBOX:
                // Empty when no option is chosen or the chosen value is "".
                return selectedValue().length() == 0;
            case TYPE_CHECKBOX:
                return !checked;
            default:
                return false;
        }
    }

    /**
     * The value sent with the form, or null when the input sends nothing.
     */
    private String sentValue() {
        switch (inputType) {
            case TYPE_TEXT:
            case TYPE_PASSWORD:
            case TYPE_HIDDEN:
                return value;
            case TYPE_DROPBOX:
                return selectedValue();
            case TYPE_CHECKBOX:
                if (!checked) {
                    return null;
                }
                // A checked checkbox without a value sends "on".
                return (value.length() > 0) ? value : "on";
            case TYPE_RADIO:
                return checked ? value : null;
            default:
                return null;
        }
    }

    private String selectedValue() {
        // -1, or an index past the options, reads as no choice.
        if ((selectedOption < 0) || (selectedOption >= options.size())) {
            return "";
        }
        return (String) options.elementAt(selectedOption);
    }

    /**
     * The value comes first, then the label, then the fixed "Submit".
     */
    private String caption() {
        if (value.length() > 0) {
            return value;
        }
        if (label.length() > 0) {
            return label;
        }
        return "Submit";
    }

    private int textConstraint() {
        // A ttype of "password" masks the text even for a text field.
        if ((inputType == TYPE_PASSWORD) || ttype.equals("password")) {
            return TextField.ANY | TextField.PASSWORD;
        }
        if (ttype.equals("numeric")) {
            return TextField.NUMERIC;
        }
        if (ttype.equals("phone")) {
            return TextField.PHONENUMBER;
        }
        if (ttype.equals("email")) {
            return TextField.EMAILADDR;
        }
        if (ttype.equals("url")) {
            return TextField.URL;
        }
        return TextField.ANY;
    }

    /**
     * Computes inputWidth and inputHeight for the type.
     */
    private void updateSize() {
        int fh = font.getHeight();
        // The width of 16 digits plus 4 px of padding; text fields and the narrowest dropbox use
        // it.
        int boxWidth = font.stringWidth("1234567890121234") + 4;
        switch (inputType) {
            case TYPE_TEXT:
            case TYPE_PASSWORD:
                inputWidth = boxWidth;
                inputHeight = fh + 4;
                break;
            case TYPE_DROPBOX:
                int optionWidth = 0;
                for (int i = 0; i < options.size(); i++) {
                    int w = font.stringWidth((String) options.elementAt(i));
                    if (w > optionWidth) {
                        optionWidth = w;
                    }
                }
                // text, its margins and the marker area
                inputWidth = optionWidth + 4 + fh + 1;
                // A dropbox is never narrower than a text field.
                if (inputWidth < boxWidth) {
                    inputWidth = boxWidth;
                }
                inputHeight = fh + 4;
                break;
            case TYPE_CHECKBOX:
            case TYPE_RADIO:
                inputWidth = fh;
                if (label.length() > 0) {
                    // The label sits 4 px to the right of the box, as paint draws it.
                    inputWidth += 4 + font.stringWidth(label);
                }
                inputHeight = fh;
                break;
            case TYPE_SUBMIT:
                // 4 px of padding each side, matching the caption drawn at left + 4. A 40 px
                // caption gives 48.
                inputWidth = font.stringWidth(caption()) + 8;
                inputHeight = fh + 4;
                break;
            default:
                // A hidden input has no size.
                inputWidth = 0;
                inputHeight = 0;
        }
    }

    /**
     * Offset that right-aligns (2) or centres (3) a control of the given width within the
     * element.
     */
    private static int alignOffset(Element el, int width) {
        // Room 100 and width 60 give 40 for right and 20 for centre; a control wider than the room
        // starts at the left edge.
        int room = el.right - el.x;
        int offset = 0;
        if (el.align == 2) {
            offset = room - width;
        } else if (el.align == 3) {
            offset = (room - width) / 2;
        }
        return (offset < 0) ? 0 : offset;
    }

    /**
     * Draws the dropbox marker: a separator and a small down-pointing triangle.
     */
    private static void drawMarker(Graphics g, int markerX, int top, int size,
            int boxHeight, int color) {
        g.setColor(color);
        g.drawLine(markerX, top + 1, markerX, top + boxHeight - 2);
        // With size 12, half is 3: the triangle spans cx - 3 to cx + 3 at cy - 1, with its tip at
        // cy + 2.
        int half = size / 4;
        if (half < 2) {
            half = 2;
        }
        int cx = markerX + (size + 1) / 2;
        int cy = top + boxHeight / 2;
        g.setColor(0x00000000);
        g.fillTriangle(cx - half, cy - half / 2, cx + half, cy - half / 2, cx, cy + half / 2 + 1);
    }

    /**
     * Draws the text clipped to the given width, restoring the clip afterwards.
     */
    private static void drawClipped(Graphics g, String text, int x, int y,
            int width, int height) {
        if ((text == null) || (text.length() == 0) || (width <= 0)) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the current clip, so the text also stays inside the caller's
        // clip.
        g.clipRect(x, y, width, height);
        g.setColor(0x00000000);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static String stars(int count) {
        StringBuffer sb = new StringBuffer(count);
        for (int i = 0; i < count; i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    private static boolean isYes(String s) {
        // Case-insensitive; null is not "yes".
        return (s != null) && s.toLowerCase().equals("yes");
    }

    private static int indexOfType(String type) {
        if (type != null) {
            String t = type.toLowerCase();
            for (int i = 0; i < types.length; i++) {
                if (t.equals(types[i])) {
                    return i;
                }
            }
        }
        return TYPE_TEXT;
    }
}
