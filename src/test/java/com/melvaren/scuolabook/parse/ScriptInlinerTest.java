package com.melvaren.scuolabook.parse;

import static org.junit.Assert.assertEquals;

import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.LocalFileStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 18: the bundled quiz, doc and gallery pages get their script files inlined.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptInlinerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void scriptFilesAreInlinedAndTheMarkupAroundThemKept() {
        FileStore files = new LocalFileStore();
        String path = dir.getRoot() + "/";
        files.writeText(path + "a.js", "var a;");
        files.writeText(path + "b.js", "var b;");
        // Two adjacent script tags, the second self-closing, then an inline script that sets a src.
        String page = "<head><script src=\"a.js\"></script><script src=\"b.js\"/>\n</head><body><script>img.src=\"x.png\";</script></body>";
        assertEquals("<head><script type=\"text/javascript\">var a;</script><script type=\"text/javascript\">var b;</script>\n"
                + "</head><body><script>img.src=\"x.png\";</script></body>", new ScriptInliner(files).inlineScripts(page, path));
    }
}
