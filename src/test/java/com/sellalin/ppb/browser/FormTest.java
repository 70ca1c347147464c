/*
 * These tests check how forms behave. Each test starts a local HttpTest.Server and a site whose
 * pages hold forms. It then works the inputs through the phone: it moves the focus, opens the
 * editor shown in place of the canvas, and sends commands through that editor's own listener. At
 * the end it compares the request lines the server logged. The field server is shared with stop,
 * so each test must assign it before anything else.
 */
package com.sellalin.ppb.browser;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.List;

import javax.microedition.lcdui.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 9: forms, their inputs and what a submit sends. */
class FormTest {
    HttpTest.Server server;

    @AfterEach
    void stop() {
        server.http.stop(0);
    }

    /** Moves the focus to the first input of that name and presses fire. */
    static void fire(String name) {
        // Twelve UP presses bring the focus back toward the top, because HttpTest.fire only ever
        // moves down.
        for (int i = 0; i < 12; i++) Phone.keys(Phone.UP);
        // This matches only elements of type 8 whose payload is a FormInput with that name. The
        // first match going down from the top is the one fired.
        HttpTest.fire(e -> e.type == 8 && name.equals(((FormInput) e.payload).name));
    }

    /** Waits for the editor the program shows in place of the canvas. */
    static Displayable editor() {
        Display d = Display.getDisplay(Phone.midlet);
        Phone.waitFor(() -> d.getCurrent() != null && d.getCurrent() != Phone.canvas);
        return d.getCurrent();
    }

    /** Gives the editor's listener a command, the one of that label or the List's select. */
    static void command(Displayable d, String label) throws Exception {
        // The default stays SELECT_COMMAND when no label matches. A null label never matches,
        // because getLabel().equals(null) is false, so command(list, null) selects in a List.
        Command c = javax.microedition.lcdui.List.SELECT_COMMAND;
        // Displayable offers no public getter for its commands or its listener, so both are read
        // by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object o : (java.util.Vector<?>) m.invoke(d)) if (((Command) o).getLabel().equals(label)) c = (Command) o;
        m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(d)).commandAction(c, d);
        // The listener runs on the test thread, so the test waits until the program has put the
        // canvas back.
        Phone.waitFor(() -> Display.getDisplay(Phone.midlet).getCurrent() == Phone.canvas);
    }

    /** Edits a text field in its TextBox, then leaves with OK or Back; returns the TextBox. */
    static TextBox type(String name, String text, String command) throws Exception {
        fire(name);
        TextBox box = (TextBox) editor();
        box.setString(text);
        command(box, command);
        return box;
    }

    @Test
    void postFormSendsEditedValuesAndShowsTheAnswer() throws Exception {
        server = new HttpTest.Server();
        server.start("form", "<text>Home</text><form method=\"post\" filter=\"--server--/search\">"
                + "<input type=\"text\" name=\"q\"/><input type=\"password\" name=\"pw\"/>"
                + "<input type=\"checkbox\" name=\"news\" value=\"yes\"/>"
                + "<input type=\"radio\" name=\"size\" value=\"s\" checked=\"yes\"/><input type=\"radio\" name=\"size\" value=\"l\"/>"
                + "<input type=\"dropbox\" name=\"color\"><option value=\"red\" checked=\"yes\"/><option value=\"blue\"/></input>"
                + "<input type=\"hidden\" name=\"from\" value=\"home\"/><input type=\"submit\"/></form>", "");
        // The & and the spaces test the encoding: they come back as q=cats+%26+dogs.
        type("q", "cats & dogs", "OK");
        // Masking with PASSWORD checks that one flag while ignoring the other constraint bits.
        assertEquals(TextField.PASSWORD, type("pw", "secret", "OK").getConstraints() & TextField.PASSWORD);
        fire("news");
        // This fires the radio whose value is l, so the preset checked s is replaced in the
        // request by size=l.
        HttpTest.fire(e -> e.type == 8 && "l".equals(Phone.get(e.payload, "value")));
        fire("color");
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) editor();
        // Index 0 is selected at first because the red option carries checked="yes". Selecting
        // index 1 sends color=blue.
        assertEquals(0, list.getSelectedIndex());
        list.setSelectedIndex(1, true);
        command(list, null);
        fire("submit");

        HttpTest.waitForPage(server.url + "/search");
        assertEquals("Done|", HttpTest.text());
        // The parameters appear in document order, and the hidden input is included. The body is
        // form-urlencoded and carries the type header shown.
        assertEquals(List.of("POST /search application/x-www-form-urlencoded "
                + "q=cats+%26+dogs&pw=secret&news=yes&size=l&color=blue&from=home"), server.got);
    }

    @Test
    void backFromTheAnswerOfAGetOrPostSubmitShowsTheForm() throws Exception {
        server = new HttpTest.Server();
        server.start("back", "<text>Home</text><a href=\"two\">Two</a>", "<form filter=\"--server--/get\"><input type=\"submit\"/></form>"
                + "<form method=\"post\" filter=\"--server--/post\"><input type=\"submit\"/></form>");
        HttpTest.fire("Two");
        HttpTest.waitForPage("two");
        for (String path : List.of("/get", "/post")) {
            // Each form is picked by the formUrl of its submit element. The GET form comes first,
            // then the POST form.
            HttpTest.fire(e -> e.type == 8 && ((String) Phone.get(e.payload, "formUrl")).endsWith(path));
            HttpTest.waitForPage(server.url + path);
            // Back from each answer must return to "two" rather than skip it. The final Back then
            // reaches home.
            Phone.keys(Phone.SOFT_RIGHT);
            HttpTest.waitForPage("two");
        }
        Phone.keys(Phone.SOFT_RIGHT);
        HttpTest.waitForPage("home");
    }

    @Test
    void emptyRequiredFieldStopsTheSubmitAndOnlyThisFormsSetInputsAreSent() throws Exception {
        server = new HttpTest.Server();
        server.start("required", "<text>Home</text><form filter=\"--server--/search?x=1\">"
                + "<input type=\"text\" name=\"r\" required=\"yes\"/><input type=\"checkbox\" name=\"c1\" checked=\"yes\"/>"
                + "<input type=\"checkbox\" name=\"c2\" value=\"v\"/><input type=\"radio\" name=\"g\" value=\"a\"/>"
                + "<input type=\"submit\"/></form>"
                + "<form filter=\"--server--/other\"><input type=\"hidden\" name=\"other\" value=\"no\"/><input type=\"submit\"/></form>", "");
        // The text is typed but the editor is left with Back, so r stays empty. The required check
        // then blocks the submit.
        type("r", "zzz", "Back");
        fire("submit");
        assertTrue((Boolean) Phone.get(Phone.canvas, "popupVisible"));
        assertEquals("Please complete all fields to submit your search.", Phone.get(PopupMessage.getInstance(), "text"));
        // The test lets frames run for half a second so that any request would have reached the
        // server before it checks.
        HttpTest.settle(500);
        assertEquals(List.of(), server.got, "nothing sent");

        // LEFT closes the popup, which then lets the field be edited again.
        Phone.keys(Phone.LEFT);
        type("r", "a b", "OK");
        fire("submit");
        Phone.waitFor(() -> !server.got.isEmpty());
        // The existing ?x=1 is kept and the fields follow it after &. The checked checkbox c1,
        // which has no value, sends "on". The unchecked c2, the unchecked radio g and the other
        // form's hidden input are all left out.
        assertEquals(List.of("GET /search?x=1&r=a+b&c1=on"), server.got);
    }
}
