/*
 * Drives localSvg.import through the page bridge of a signed-in App and checks the parsed pattern
 * and the error replies. The picker is answered with a temporary SVG file, or cancelled when the
 * file is null. pick sends a request with a fresh id, waits for the picker to open, answers it,
 * then waits for the reply to that id.
 */
package com.calsaren.mobile;

import static org.junit.Assert.assertEquals;

import com.calsaren.stubs.Documents;
import com.calsaren.stubs.UiPage;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalSvgImportTest {
    private long id = 1000;

    /** localSvg.import with the picker answered by this file, or cancelled when it is null. */
    private JSONObject pick(App app, File file) throws Exception {
        // Pre-increment gives each request its own id, starting at 1001, so its reply can be
        // looked up by that id.
        long sent = ++id;
        app.page.send(new JSONObject().put("id", sent).put("op", "localSvg.import").toString());
        // Waits up to 10 s for the picker to be open, since the answer on the next line goes to
        // the open picker.
        UiPage.settle(() -> Documents.open(app.controller.get()) != null, 10_000);
        Documents.answer(app.controller.get(), file);
        UiPage.settle(() -> app.page.reply(sent) != null, 30_000);
        return new JSONObject(app.page.reply(sent)).getJSONObject("value");
    }

    private static File file(String text, String charset) throws Exception {
        File file = File.createTempFile("pattern", ".svg");
        file.deleteOnExit();
        // The text is encoded in the given charset, so the ISO-8859-1 case writes single-byte
        // content that matches its XML declaration.
        Files.write(file.toPath(), text.getBytes(charset));
        return file;
    }

    @Test
    public void importReadsThePickedFile() throws Exception {
        App app = App.signedIn();
        JSONObject imported = pick(app, file("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"80mm\""
                + " height=\"40mm\" viewBox=\"0 0 80 40\"><rect width=\"40\" height=\"20\"/>"
                + "<circle cx=\"60\" cy=\"20\" r=\"10\"/></svg>", "UTF-8"));
        JSONObject pattern = imported.getJSONObject("pattern");
        assertEquals(2, pattern.getJSONArray("nodes").length());
        // A viewBox of 0 0 80 40 drawn at 80 by 40 mm gives 80 mm / 80 units = 1 mm per unit,
        // hence the identity matrix.
        assertEquals("[1,0,0,1,0,0]", pattern.getJSONArray("userToMm").toString());
        assertEquals("{\"ok\":false,\"code\":\"CANCELLED\"}", pick(app, null).toString());
        assertEquals("{\"ok\":false,\"code\":\"INVALID_PATTERN\",\"detail\":\"local-encoding\"}",
                pick(app, file("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><svg/>", "ISO-8859-1"))
                        .toString());
    }
}
