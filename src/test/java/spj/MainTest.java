/*
 * Exercises the cut2col window end to end as a user would. Each test calls Main.main, finds the
 * frame by its title, and reaches its panels, page fields and labels by their order in the
 * component tree. Clicks, typed page numbers posted as action events, and mouse events sent to the
 * input panel all run on the Swing event thread. A file chooser or option dialog opened by a click
 * is found among the showing dialogs, then driven or dismissed. waitFor polls on the event thread
 * so assertions read state only after queued work has run. Inputs are generated PDFs with two text
 * columns on alternating A4 and Letter pages.
 */
package spj;

import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_MOVED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window that Main.main builds, as a user does. Needs a display (xvfb-run -a).
 */
class MainTest {
    /**
     * Overlap in output page units, used by the expected crop boxes; overlap() scales it to the
     * input panel's pixel height against A4 and truncates it to a whole number, which the ratio
     * assertions expect.
     */
    static final double OVERLAP = 7.086614173228346;

    /**
     * JUnit gives each test a fresh temporary directory, so the generated papers and their _1col
     * outputs never leak between tests.
     */
    @TempDir
    File dir;
    JFrame frame;
    Main main;
    Main.PDFPanel in, out;
    JTextField inPage, outPage, message;
    JLabel inPages, outPages;

    @BeforeEach
    void start() throws Exception {
        // Main.main returns once the window is built; the loop keeps the last showing frame whose
        // title starts with cut2col, and stop() disposes it after each test.
        Main.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && f.getTitle().startsWith("cut2col")) {
                frame = (JFrame) f;
            }
        }
        // The first action listener of the Open PDF button is the Main instance itself, which
        // gives getInPdfPanel here and is handed to SplitThread later.
        main = (Main) button("Open PDF", 0).getActionListeners()[0];
        in = main.getInPdfPanel();
        // Indexes follow layout order: the second PDFPanel is the output view, the text fields are
        // input page, output page and message, and the labels are input count then output count.
        out = find(frame, Main.PDFPanel.class).get(1);
        List<JTextField> fields = find(frame, JTextField.class);
        inPage = fields.get(0);
        outPage = fields.get(1);
        message = fields.get(2);
        List<JLabel> labels = find(frame, JLabel.class);
        inPages = labels.get(0);
        outPages = labels.get(1);
    }

    @AfterEach
    void stop() throws Exception {
        // Disposing on the event thread and waiting for it makes the frame stop showing before the
        // next test searches for its own.
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void startOpensTheWindow() {
        assertEquals("cut2col (v 0.25) : J.Doe", frame.getTitle());
        assertTrue(button("Open PDF", 0).isShowing());
        assertTrue(find(frame, JCheckBox.class).get(0).isShowing());
        assertFalse(button("Cut & Merge", 0).isEnabled());
        assertEquals("Click the Open PDF button.", message.getText());
        assertTrue(inPage.getLocationOnScreen().x < outPage.getLocationOnScreen().x);
    }

    @Test
    void openPdfShowsPageOneAndClearsTheOutput() throws Exception {
        File paper = paper("paper", 3);
        JFileChooser fc = showChooser();
        assertEquals("PDF only", fc.getFileFilter().getDescription());
        approve(fc, paper);
        assertEquals(1, in.getPageNumber());
        assertEquals("1", inPage.getText());
        assertEquals(" / 3", inPages.getText());
        assertEquals("Adjust and move the two cropped boxes to fit both columns", message.getText());
        assertTrue(button("Cut & Merge", 0).isEnabled());

        click(button("Cut & Merge", 0));
        fc = showChooser();
        assertEquals(dir, fc.getCurrentDirectory());
        approve(fc, new File(dir, "paper_1col.pdf"));
        // Approving the _1col file in the chooser loads it as the new input, so three pages cut
        // into four each show as 12, and the output side is cleared to page -1 with an empty
        // count.
        assertEquals(" / 12", inPages.getText());
        assertEquals("", outPages.getText());
        assertEquals(-1, out.getPageNumber());
        // Boxes are laid out on the first paint, so wait for firstTime to clear; the left box then
        // starts 5 pixels in and the right box ends 10 pixels before the width.
        waitFor(() -> !in.firstTime);
        assertEquals(5, in.ll, 1e-9);
        assertEquals(in.pw - 10, in.rr, 1e-9);

        fc = showChooser();
        // Cancelling the chooser keeps the loaded file, so the count stays at 12.
        SwingUtilities.invokeAndWait(fc::cancelSelection);
        waitFor(() -> showing(JFileChooser.class) == null);
        assertEquals(" / 12", inPages.getText());
    }

    @Test
    void browseInputFollowsWithTheOutput() throws Exception {
        openAndCut(3);
        click(button(">", 0));
        // Input page p shows output page 4(p-1)+1: page 2 gives 5, page 3 gives 9.
        assertPages(2, 5);
        type(inPage, "3");
        assertPages(3, 9);
        click(button("<", 0));
        assertPages(2, 5);
    }

    @Test
    void mouseSetsTheCropBoxes() throws Exception {
        open(paper("paper", 1));
        double[] b = boxes();
        double pw = in.pw, ph = in.ph;
        // Defaults in panel pixels, in the order boxes() returns: left box from (5,5) across 45%
        // of the width down to ph-10; the right box mirrors it and ends at pw-10.
        assertArrayEquals(new double[] {5, 5, 5 + pw * 0.45, ph - 10, pw - 10 - pw * 0.45, 5, pw - 10, ph - 10}, b, 1e-9);
        // x is one pixel inside the left box's right edge and y is mid height, so the press grabs
        // that edge, not the interior.
        int x = (int) b[2] - 1, y = (int) (ph / 2);

        // On the left edge the cursor becomes a horizontal resize; 40 pixels inside the box it
        // becomes a hand for moving.
        mouse(MOUSE_MOVED, (int) b[0], y);
        assertEquals(Cursor.W_RESIZE_CURSOR, frame.getCursor().getType());
        mouse(MOUSE_MOVED, x - 40, y);
        assertEquals(Cursor.HAND_CURSOR, frame.getCursor().getType());

        // Pulling the left box's right edge 20 pixels left moves the right box's right edge by the
        // same 20, keeping the widths equal.
        drag(x, y, x - 20, y);
        assertEquals(b[2] - 20, in.lr, 1e-9);
        assertEquals(b[6] - 20, in.rr, 1e-9);
        // Pulling the top edge from 5 down to 35 sets both tops.
        drag(x - 60, 5, x - 60, 35);
        assertEquals(35, in.lt, 1e-9);
        assertEquals(35, in.rt, 1e-9);
        // Dragging the interior by (10, 10) moves the left box only: ll goes from 5 to 15 while rl
        // stays put.
        drag(x - 60, y, x - 50, y + 10);
        assertEquals(b[0] + 10, in.ll, 1e-9);
        assertEquals(b[4], in.rl, 1e-9);

        double lr = in.lr;
        // A bigger frame changes pw; lastpw differs from the old pw once the panel has repainted,
        // and the boxes scale so lr/pw keeps its ratio.
        SwingUtilities.invokeAndWait(() -> frame.setSize(1000, 800));
        waitFor(() -> in.lastpw != pw);
        assertEquals(lr / pw, in.lr / in.pw, 1e-9);
    }

    @Test
    void ratio34FixesTheHalfBoxes() throws Exception {
        open(paper("paper", 1));
        JCheckBox ratio = find(frame, JCheckBox.class).get(0);
        click(ratio);
        double lt = in.lt;
        // With 3:4 on, width over half the height plus overlap is 0.75; a half height of 400 and
        // overlap of 10 give a width of 307.5.
        assertEquals(0.75, (in.lr - in.ll) / ((in.lb - in.lt) / 2 + overlap()), 1e-9);
        // With 3:4 off again the bottom edge drags on its own and the top stays.
        click(ratio);
        double lb = in.lb;
        int x = (int) ((in.ll + in.lr) / 2), y = (int) lb;
        drag(x, y, x, y - 30);
        assertEquals(lb - 30, in.lb, 1e-9);
        assertEquals(lt, in.lt, 1e-9);
    }

    @Test
    void cutAndMergeWritesFourPagesForEachPage() throws Exception {
        File paper = paper("paper", 2);
        open(paper);
        click(button("Cut & Merge", 0));
        File out = new File(dir, "paper_1col.pdf");
        // Without a chooser the result goes beside the input as paper_1col.pdf; two input pages
        // give eight, and the output view opens at page 1.
        assertEquals(8, new PdfReader(out.getPath()).getNumberOfPages());
        assertEquals(" / 8", outPages.getText());
        assertEquals("1", outPage.getText());
        assertEquals(">>> The output pdf file was saved at  : " + out.getPath(), message.getText());
    }

    @Test
    void browseOutputShowsTheInputSubPage() throws Exception {
        openAndCut(3);
        // Output page 10 is the second quarter of input page 3: pages 9, 10 and 11 give subPage 0,
        // 1 and 2.
        type(outPage, "10");
        assertPages(3, 10);
        assertEquals(1, in.subPage);
        click(button(">", 1));
        assertPages(3, 11);
        assertEquals(2, in.subPage);
        click(button("<", 1));
        click(button("<", 1));
        assertPages(3, 9);
        assertEquals(0, in.subPage);
    }

    @Test
    void pageNumbersAreClampedAndNonNumbersIgnored() throws Exception {
        openAndCut(3);
        // Page numbers clamp to the valid range: 0 becomes 1 and 99 becomes 3 (output 9). Text
        // that is not a number leaves the page as it was. On the output side 99 becomes 12 and -5
        // becomes 1.
        type(inPage, "0");
        assertPages(1, 1);
        click(button("<", 0));
        assertPages(1, 1);
        type(inPage, "99");
        assertPages(3, 9);
        type(inPage, "three");
        assertEquals(3, in.getPageNumber());
        type(outPage, "99");
        assertPages(3, 12);
        type(outPage, "-5");
        assertPages(1, 1);
        type(outPage, "x");
        assertEquals(1, in.getPageNumber());
    }

    @Test
    void dragBreakingALimitLeavesBothBoxes() throws Exception {
        open(paper("paper", 1));
        // Each case grabs an edge, steps once to choose it, then goes too far: the bottom past the
        // page, the left box squeezed to 10 pixels, the left edge before 0, the right edge past
        // the width.
        int x = (int) ((in.ll + in.lr) / 2), y = (int) in.lb;
        assertDragRefused(x, y, 0, 3, x, (int) in.ph + 20);
        assertDragRefused((int) in.lr, y - 50, -2, 0, (int) in.ll + 10, y - 50);
        assertDragRefused((int) in.ll, y - 50, -2, 0, -20, y - 50);
        assertDragRefused((int) in.rr, y - 50, 2, 0, (int) in.pw + 20, y - 50);
    }

    @Test
    void ratio34MovesTheTopUpWhenTheBottomWouldPassThePage() throws Exception {
        open(paper("paper", 1));
        int x = (int) ((in.ll + in.lr) / 2);
        // Moving the top edge from 5 down to 105 leaves the bottom where it was.
        drag(x, 5, x, 105);
        double lb = in.lb;
        assertEquals(105, in.lt, 1e-9);
        click(find(frame, JCheckBox.class).get(0));
        assertEquals(lb, in.lb, 1e-9);
        // Turning 3:4 on here keeps the bottom and lifts the top so the height is twice (width /
        // 0.75 - overlap).
        assertEquals(lb - 2 * ((in.lr - in.ll) / 0.75 - overlap()), in.lt, 1e-9);
    }

    @Test
    void cropBoxesAreTheFourRegionsOfTheReferencePage() throws Exception {
        File paper = paper("paper", 2);
        open(paper);
        // The left box is narrowed by 30 pixels and page 2, a Letter page, is shown, so Cut &
        // Merge measures on it and the output view lands on page 5.
        drag((int) in.lr - 1, 200, (int) in.lr - 31, 200);
        type(inPage, "2");
        click(button("Cut & Merge", 0));
        assertEquals(5, out.getPageNumber());

        double w = PageSize.LETTER.getWidth(), h = PageSize.LETTER.getHeight();
        // Margins are in points and PDF y grows upward, so mid is the centre of the cropped
        // height: h = 792 with mt = mb = 10 gives mid = 396.
        double mt = in.lt * h / in.ph, mb = (in.ph - in.lb) * h / in.ph, mid = (h - mt + mb) / 2;
        // Rows of x are the left and right columns; rows of y are the upper half, from mid -
        // OVERLAP to the top, and the lower half, from the bottom to mid + OVERLAP, overlapping
        // around mid.
        double[][] x = {{in.ll * w / in.pw, in.lr * w / in.pw}, {in.rl * w / in.pw, in.rr * w / in.pw}};
        double[][] y = {{mid - OVERLAP, h - mt}, {mb, mid + OVERLAP}};
        File tmp = new File(dir, "tmp.pdf");
        // Running SplitThread directly on this thread with the same scale factors must give the
        // crop boxes the button gave.
        new SplitThread(main, paper.getPath(), tmp.getPath(), (float) (w / in.pw), (float) (h / in.ph)).run();
        for (File pdf : new File[] {new File(dir, "paper_1col.pdf"), tmp}) {
            PdfReader reader = new PdfReader(pdf.getPath());
            assertEquals(8, reader.getNumberOfPages());
            for (int p = 1; p <= 8; p++) {
                Rectangle box = reader.getCropBox(p);
                // k/2 picks the column and k%2 the half, so each input page becomes left top, left
                // bottom, right top, right bottom; 0.02 absorbs float rounding.
                int k = (p - 1) % 4;
                assertArrayEquals(new double[] {x[k / 2][0], y[k % 2][0], x[k / 2][1], y[k % 2][1]},
                        new double[] {box.getLeft(), box.getBottom(), box.getRight(), box.getTop()}, 0.02);
            }
        }
    }

    @Test
    void failuresShowTheirDialogs() throws Exception {
        File notes = new File(dir, "notes.pdf");
        // Text with a .pdf name passes the filter but fails to load.
        Files.writeString(notes.toPath(), "plain text, no PDF");
        approve(showChooser(), notes);
        assertEquals("Error during loading input", dismissDialog());

        open(paper("paper", 1));
        // A directory in the output file's place makes the write fail.
        assertTrue(new File(dir, "paper_1col.pdf").mkdir());
        // invokeLater, because the click does not return while the modal dialog is up.
        SwingUtilities.invokeLater(button("Cut & Merge", 0)::doClick);
        assertEquals("Sorry, mission incomplete !!!", dismissDialog());
    }

    @Test
    void filterTakesDirectoriesAndPdfInAnyCase() throws Exception {
        JFileChooser fc = showChooser();
        FileFilter filter = fc.getFileFilter();
        SwingUtilities.invokeAndWait(fc::cancelSelection);
        // getExtension lowercases the part after the dot; a name without a dot gives null.
        assertEquals("pdf", Main.getExtension(new File("Paper.PDF")));
        assertNull(Main.getExtension(new File("pdf")));
        assertTrue(filter.accept(new File("Paper.PDF")));
        assertTrue(filter.accept(dir));
        for (String name : new String[] {"notes.txt", "pdf", ".pdf"}) {
            assertFalse(filter.accept(new File(name)), name);
        }
    }

    /** A two-column paper of n pages, A4 but for the even pages in Letter. */
    File paper(String name, int n) throws Exception {
        File file = new File(dir, name + ".pdf");
        // setPageSize takes effect at the next newPage, so odd pages are A4 and even ones Letter.
        // Text at x 50 and 320, from y 800 down 15 per line, forms two columns of 50 lines.
        Document document = new Document(PageSize.A4);
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (int p = 1; p <= n; p++) {
            document.setPageSize(p % 2 == 0 ? PageSize.LETTER : PageSize.A4);
            document.newPage();
            for (int line = 0; line < 50; line++) {
                for (int column = 0; column < 2; column++) {
                    ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT,
                            new Phrase("page " + p + " column " + column + " line " + line),
                            50 + 270 * column, 800 - 15 * line, 0);
                }
            }
        }
        document.close();
        return file;
    }

    void openAndCut(int pages) throws Exception {
        open(paper("paper", pages));
        click(button("Cut & Merge", 0));
    }

    void open(File file) throws Exception {
        approve(showChooser(), file);
        // Returns once the panel has a measured page width and has laid out its boxes.
        waitFor(() -> in.lastpw != 0 && !in.firstTime);
    }

    JFileChooser showChooser() throws Exception {
        // invokeLater, since the click does not return while the modal chooser is open; waitFor
        // then finds the chooser among showing dialogs.
        SwingUtilities.invokeLater(button("Open PDF", 0)::doClick);
        return waitFor(() -> showing(JFileChooser.class));
    }

    void approve(JFileChooser fc, File file) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
        waitFor(() -> showing(JFileChooser.class) == null);
        // An empty invokeAndWait lets events queued by the approval, such as the load, run first.
        SwingUtilities.invokeAndWait(() -> { });
    }

    String dismissDialog() throws Exception {
        JOptionPane pane = waitFor(() -> showing(JOptionPane.class));
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        // The pane keeps its message after its dialog is disposed.
        return (String) pane.getMessage();
    }

    void assertPages(int inPageNo, int outPageNo) {
        assertEquals(inPageNo, in.getPageNumber());
        assertEquals("" + inPageNo, inPage.getText());
        assertEquals(outPageNo, out.getPageNumber());
        assertEquals("" + outPageNo, outPage.getText());
    }

    /** Grabs at (x, y), steps by (dx, dy) to pick the drag mode, then drags to (x2, y2) past a limit. */
    void assertDragRefused(int x, int y, int dx, int dy, int x2, int y2) throws Exception {
        mouse(MOUSE_PRESSED, x, y);
        mouse(MOUSE_DRAGGED, x + dx, y + dy);
        // The snapshot is taken after the first step, so the step's own change is allowed and only
        // the move past the limit must leave no trace.
        double[] b = boxes();
        mouse(MOUSE_DRAGGED, x2, y2);
        mouse(MOUSE_RELEASED, x2, y2);
        assertArrayEquals(b, boxes());
    }

    double overlap() {
        return (int) (OVERLAP * in.ph / PageSize.A4.getHeight());
    }

    double[] boxes() {
        return new double[] {in.ll, in.lt, in.lr, in.lb, in.rl, in.rt, in.rr, in.rb};
    }

    JButton button(String text, int n) {
        // n counts matches in tree order: 0 is the input side's arrow, 1 the output's.
        return find(frame, JButton.class).stream().filter(b -> b.getText().equals(text)).skip(n).findFirst().get();
    }

    void click(AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }

    void type(JTextField field, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            field.setText(text);
            // postActionEvent fires the field's listeners as Enter would.
            field.postActionEvent();
        });
    }

    void mouse(int id, int x, int y) throws Exception {
        // Drags carry the button-1 down mask, press and release name BUTTON1, and moves carry
        // neither. Adding ml and mt turns page pixel coordinates into panel coordinates.
        int mask = id == MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        int button = id == MOUSE_PRESSED || id == MOUSE_RELEASED ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON;
        SwingUtilities.invokeAndWait(() -> in.dispatchEvent(new MouseEvent(in, id, System.currentTimeMillis(), mask,
                (int) in.ml + x, (int) in.mt + y, 1, false, button)));
    }

    /** Presses, moves in steps of two pixels and releases, as a hand drag sends its events. */
    void drag(int x0, int y0, int x1, int y1) throws Exception {
        mouse(MOUSE_PRESSED, x0, y0);
        // The step count is half the larger distance, so a 20-pixel move sends 10 drag events;
        // equal ends send only press and release.
        int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 2;
        for (int i = 1; i <= n; i++) {
            mouse(MOUSE_DRAGGED, x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n);
        }
        mouse(MOUSE_RELEASED, x1, y1);
    }

    static <T> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            // Only showing JDialogs are searched, so the main frame's own components never match.
            List<T> found = w instanceof JDialog && w.isShowing() ? find(w, type) : List.of();
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        return null;
    }

    /**
     * Depth first, each parent before its children, which fixes the indexes used in start().
     */
    static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /** Polls on the event thread until the value is neither null nor false. */
    static <T> T waitFor(Callable<T> value) throws Exception {
        // 200 tries 50 ms apart give about ten seconds before failing.
        for (int i = 0; i < 200; i++) {
            Object[] result = new Object[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = value.call();
                } catch (Exception e) {
                    // call() may throw checked exceptions; wrapping them lets invokeAndWait pass
                    // them on as an InvocationTargetException.
                    throw new RuntimeException(e);
                }
            });
            if (result[0] != null && !Boolean.FALSE.equals(result[0])) {
                @SuppressWarnings("unchecked")
                T t = (T) result[0];
                return t;
            }
            Thread.sleep(50);
        }
        // fail throws, so this return is never reached; its generic type only satisfies T.
        return fail("timed out");
    }
}
