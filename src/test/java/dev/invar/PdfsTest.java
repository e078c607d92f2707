package dev.invar;

import static dev.invar.StartTest.logged;
import static dev.invar.StartTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PDF pages: under Robolectric PdfRenderer cannot open, so only a document with no renderer runs. */
@RunWith(RobolectricTestRunner.class)
public class PdfsTest {

    @Test
    public void unreadableDocumentHasNoPagesAndItsPageLoadsAsNothing() throws Exception {
        MainActivity act = Start.launch();
        // Robolectric's PdfRenderer fails in its constructor with a NoSuchMethodError, before it
        // reads the bytes; on a device these bytes throw an IOException, which open catches. The
        // rest runs as for any document whose renderer did not open.
        try {
            Pdfs.open("not a pdf".getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchMethodError robolectric) {
        }
        int doc = Pdfs.next.get();
        File file = new File(act.getCacheDir(), "pdf-" + doc + ".pdf");
        assertEquals(9, file.length());
        assertEquals(-1, Pdfs.pages(doc));
        double[] size = {9, 9};
        Pdfs.pageSize(doc, 0, size);
        assertArrayEquals(new double[] {0, 0}, size, 0);
        Pdfs.pageLoad(doc, 0, 512, 77);
        // The upload waits for the next frame on the GL thread.
        Thread gl = new Thread(() -> {
            for (int i = 0; i < 3000 && !StartTest.log().contains("engine: imageTold 77 0 -1 0 0 0"); i++) {
                act.view.onDrawFrame(null);
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            }
        });
        gl.start();
        logged("engine: imageTold 77 0 -1 0 0 0");
        gl.join();
        Pdfs.close(doc);
        until(() -> !file.exists());
    }
}
