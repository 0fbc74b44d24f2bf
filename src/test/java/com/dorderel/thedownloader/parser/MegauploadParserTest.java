/*
 * Checks that MegauploadParser reads a file name and a video status out of served pages, picking
 * the right element when similar text appears elsewhere, and returns an empty string when the page
 * is missing.
 */
package com.dorderel.thedownloader.parser;

import static org.junit.Assert.assertEquals;

import com.dorderel.thedownloader.AppTest;

import org.junit.Test;

public class MegauploadParserTest extends AppTest {

    @Test
    public void fileNameAndStatusComeFromThePageAndAMissingPageGivesEmpty() throws Exception {
        // A later div carries the same label with a different name, and that one must not be
        // picked.
        server.put("/f", "<html><body><div class=\"down_top_bl1\"><b>File name:</b> movie.avi <br>"
                + "File description: a film</div><div class=\"down_txt_pad2\">File name: wrong.avi File description: x</div></body></html>");
        StringBuilder divs = new StringBuilder("<div class=\"down_top_bl1\">no label</div>");
        // The unlabelled div comes first, so d1 to d20 are divs 2 to 21 and d20 is the 21st.
        for (int i = 1; i <= 20; i++)
            divs.append("<div>d" + i + "</div>");
        server.put("/g", "<html><body>" + divs + "<div class=\"down_txt_pad2\"></div></body></html>");
        // Only the note text nested inside the st_note_bg1 block counts; the earlier one with the
        // same class does not.
        server.put("/v", "<html><body><div class=\"st_note_txt1\">wrong</div><div class=\"st_note_bg1\">"
                + "<div class=\"st_note_txt1\">Video available</div></div><div class=\"st_top_ban1\"></div></body></html>");
        MegauploadParser parser = new MegauploadParser(app);
        assertEquals("movie.avi", parser.getFileName(server.url("/f")));
        // Without the label the 21st div of the cut page holds the name.
        assertEquals("d20", parser.getFileName(server.url("/g")));
        assertEquals("Video available", parser.getMegavideoStatus(server.url("/v")));
        assertEquals("", parser.getFileName(server.url("/missing")));
        assertEquals("", parser.getMegavideoStatus(server.url("/missing")));
    }
}
