/*
 * Swing tool that shows an input PDF page on the left and the resulting output on the right. The
 * user drags two translucent boxes over the two columns of the left page. Cut & Merge turns the
 * box edges into page-unit margins and passes them to SplitMerge.split. It then loads the file at
 * the derived output path into the right panel. Page navigation assumes four output pages per
 * input page, so moving either side recomputes the other side's page and which quarter of the
 * input page is highlighted. Cut & Merge only works once a PDF has been opened, because it reads
 * the path of the loaded input file.
 */
package spj;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PagePanel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Registered as the ActionListener of every button, the checkbox and both page-number fields;
 * actionPerformed tells them apart by comparing the event source.
 */
public class Main implements ActionListener {

    private static Cursor cursorNormal = new Cursor(Cursor.DEFAULT_CURSOR);
    private static Cursor cursorWait = new Cursor(Cursor.WAIT_CURSOR);
    private static Cursor cursorHand = new Cursor(Cursor.HAND_CURSOR);
    private static Cursor cursorResizeNorth = new Cursor(Cursor.N_RESIZE_CURSOR);
    private static Cursor cursorResizeSouth = new Cursor(Cursor.S_RESIZE_CURSOR);
    private static Cursor cursorResizeEast = new Cursor(Cursor.E_RESIZE_CURSOR);
    private static Cursor cursorResizeWest = new Cursor(Cursor.W_RESIZE_CURSOR);
    /**
     * Alpha 64 of 255 keeps the page text visible under the filled boxes.
     */
    private static Color BLUE = new Color(0,0,255,64);
    private static Color GREEN = new Color(0,255,0,64);
    
    /**
     * Formats the quarter aspect ratio drawn on the page to at most two decimals, for example
     * 0.7547 becomes "0.75".
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("#.##");
    private static BasicStroke stroke = new BasicStroke(2);
    /**
     * Overlap in page units added to each half-column. paint and adjustBound convert it to pixels
     * as topBottomOverlap * ph / page height. With a 792-unit page drawn 600 px tall this gives
     * 5.37, truncated to 5 px. It is package-visible because SplitThread also passes it on.
     */
    static double topBottomOverlap = 7.086614173228346;
    private static Font font = new Font("Tahoma", Font.PLAIN, 16);
    private static Font bigFont = new Font("Tahoma", Font.BOLD, 20);

    private Object[] saveOutPDFfile;
    private JFrame frame;
    private JButton btnLoad, btnCutMerge, btnInPrev, btnInNext, btnOutPrev, btnOutNext;
    private PDFPanel inPdfPanel, outPdfPanel;
    /**
     * Last chosen input file; it is the start location of the next file chooser and the base of
     * the output path.
     */
    private File inFile;
    private JTextField txtInPageNumber, txtOutPageNumber;
    private JLabel lblInNumPages, lblOutNumPages;
    /**
     * Top status line, rewritten with instructions after loading and with the output path after
     * cutting.
     */
    private JTextField txtMessageT;
    private JTextField txtMessageB;
    private JCheckBox cbRatio34;

    public static void main(String[] args) throws Exception {
        new Main().init();
    }

    /**
     * Lets SplitThread read the crop-box coordinates of the left panel.
     */
    PDFPanel getInPdfPanel() {
        return inPdfPanel;
    }

    /**
     * Lays out a two-cell grid. The left half holds the input panel, with Open PDF and the ratio
     * checkbox above and page navigation below. The right half holds the output panel, with Cut &
     * Merge above and navigation below. Only the left panel is created with crop boxes enabled.
     */
    private void init() throws Exception {
        // Set look and feel.
        try {
            // On any failure the default look and feel stays in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
        }

        frame = new JFrame("cut2col (v 0.25) : J.Doe");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().setLayout(new BorderLayout());

        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(1, 2));
        frame.add(panel, BorderLayout.CENTER);

        txtMessageT = new JTextField("Click the Open PDF button.");
        txtMessageT.setFont(font);
        txtMessageT.setEditable(false);
        frame.add(txtMessageT, BorderLayout.NORTH);
        txtMessageB = new JTextField("http://www.university.example/~jdoe");
        txtMessageB.setEditable(false);
        frame.add(txtMessageB, BorderLayout.SOUTH);

        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout());
        JPanel rghtPanel = new JPanel();
        rghtPanel.setLayout(new BorderLayout());
        panel.add(leftPanel);
        panel.add(rghtPanel);

        inPdfPanel = new PDFPanel(true);
        outPdfPanel = new PDFPanel(false);

        leftPanel.add(inPdfPanel, BorderLayout.CENTER);
        rghtPanel.add(outPdfPanel, BorderLayout.CENTER);

        // Upper buttons
        JPanel leftUpper = new JPanel();
        leftUpper.setLayout(new FlowLayout());
        btnLoad = new JButton("Open PDF");
        btnLoad.addActionListener(this);
        leftUpper.add(btnLoad);

        cbRatio34 = new JCheckBox("3:4 ratio");
        cbRatio34.addActionListener(this);
        leftUpper.add(cbRatio34);

        leftPanel.add(leftUpper, BorderLayout.NORTH);

        // Lower buttons
        JPanel leftLower = new JPanel();
        btnInPrev = new JButton("<");
        btnInPrev.addActionListener(this);
        btnInNext = new JButton(">");
        btnInNext.addActionListener(this);
        leftLower.add(btnInPrev);
        txtInPageNumber = new JTextField(3);
        txtInPageNumber.addActionListener(this);
        lblInNumPages = new JLabel();
        leftLower.add(txtInPageNumber);
        leftLower.add(lblInNumPages);
        leftLower.add(btnInNext);
        leftPanel.add(leftLower, BorderLayout.SOUTH);

        JPanel rghtUpper = new JPanel();
        rghtUpper.setLayout(new FlowLayout());
        btnCutMerge = new JButton("Cut & Merge");
        // Stays disabled until a file loads, since the Cut & Merge handler dereferences inFile.
        btnCutMerge.setEnabled(false);
        btnCutMerge.addActionListener(this);
        rghtUpper.add(btnCutMerge);
        rghtPanel.add(rghtUpper, BorderLayout.NORTH);

        // Lower buttons
        JPanel rghtLower = new JPanel();
        btnOutPrev = new JButton("<");
        btnOutPrev.addActionListener(this);
        btnOutNext = new JButton(">");
        btnOutNext.addActionListener(this);
        rghtLower.add(btnOutPrev);
        txtOutPageNumber = new JTextField(3);
        txtOutPageNumber.addActionListener(this);
        lblOutNumPages = new JLabel();
        rghtLower.add(txtOutPageNumber);
        rghtLower.add(lblOutNumPages);
        rghtLower.add(btnOutNext);
        rghtPanel.add(rghtLower, BorderLayout.SOUTH);

        frame.pack();
        // Overrides the packed size with a fixed 800 by 600 window.
        frame.setSize(800, 600);
        frame.setVisible(true);

        frame.repaint();

    }

    /**
     * Integer-pixel panel that draws two boxes and a midline in XOR mode. It sizes them from the
     * aspect ratio of the page held by the outer inPdfPanel field, and dragging near an edge moves
     * that edge. Inside paint, the name inPdfPanel resolves to the outer field, not to this class.
     */
    class inPdfPanel extends PagePanel implements MouseMotionListener, MouseListener {

        int ll, lt, lr, lb, rl, rt, rr, rb;
        int pw, ph;
        int ml, mt;
        boolean firstTime = true;

        public inPdfPanel() {
            addMouseMotionListener(this);
        }

        public void paint(Graphics g) {
            if (inPdfPanel == null) {
                return;
            }
            super.paint(g);
            float asp = inPdfPanel.pdfPage.getAspectRatio();
            float width = getWidth();
            float height = getHeight();

            // Fits the page inside the panel at its own aspect ratio. For a 800x600 panel and
            // aspect 0.75 the page is 450x600. A 400x600 panel has a ratio of 0.667, below 0.75,
            // so width limits it and the page becomes 400x533.
            pw = (int) (height * asp);
            ph = (int) height;
            if (width / height < asp) {
                pw = (int) width;
                ph = (int) (width / asp);
            }
            // Offsets that centre the page; for the 800-wide panel and 450-wide page ml is 175.
            ml = Math.max(0, Math.abs(pw - getWidth())) / 2;
            mt = Math.max(0, Math.abs(ph - getHeight())) / 2;

            // Default boxes are each 45% of the page width. For pw 450, dw is 202, the left box
            // spans 5..207 and the right box 238..440. Both run from 5 down to ph - 10.
            if (firstTime) {
                firstTime = false;
                rt = 5;
                lt = 5;
                ll = 5;
                int dw = pw * 45 / 100;
                rl = pw - 10 - dw;
                lr = ll + dw;
                rr = rl + dw;
                lb = rb = ph - 10;

            }

            g.setXORMode(Color.RED);
            g.drawRect(ml + ll, mt + lt, lr - ll, lb - lt);
            g.setXORMode(Color.BLUE);
            g.drawRect(ml + rl, mt + rt, rr - rl, rb - rt);
            g.setXORMode(Color.GREEN);
            g.drawLine(0, mt + (lb + lt) / 2, pw, mt + (lb + lt) / 2);
        }

        public int pdfWidth() {
            return pw;
        }

        public int pdfHeight() {
            return ph;
        }

        // MouseMotionListener
        public void mouseDragged(MouseEvent e) {
            // update left-right
            int x = e.getX() - ml;
            // An edge follows the pointer only when the pointer is within 10 px of it. The left
            // box keeps at least 20 px of width, its right edge stays in the left three quarters,
            // and the right box's right edge stays in the last quarter.
            if (Math.abs(x - ll) < 10 && x + 20 < lr && x > 5) {
                ll = x;
            }
            if (Math.abs(x - lr) < 10 && ll + 20 < x && x < pw * 3 / 4) {
                lr = x;
            }
            if (Math.abs(x - rr) < 10 && pw * 3 / 4 < x && x < pw - 2) {
                rr = x;
            }
            // The right box's left edge is derived so both boxes always have equal width.
            rl = rr - (lr - ll);
            // update top-bottom
            int y = e.getY() - mt;
            // Top and bottom are shared, so moving either edge updates both boxes.
            if (Math.abs(y - lt) < 10 && y + 20 < lb && y > 5) {
                rt = y;
                lt = y;
            }
            if (Math.abs(y - lb) < 10 && lt + 20 < y && y < ph - 2) {
                rb = y;
                lb = y;
            }
            repaint();
        }

        public void mouseMoved(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }
    }

    /**
     * Get the extension of a file.
     */
    public static String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');
        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }

    /**
     * Returns Integer.MIN_VALUE for text that is not an integer; showInPage, showOutPage and
     * PDFPanel.showPage all treat that value as no change.
     */
    private int string2Int(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception ex) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * The input number is clamped by PDFPanel.showPage, and the highlight resets to the first
     * quarter. The output jumps to the first of the four pages for that input page, so input 3
     * shows output 9. The fields are refilled from getPageNumber, which gives -1 when a panel
     * shows no page.
     */
    private void showInPage(int p) {
        if (p == Integer.MIN_VALUE || inPdfPanel.pdfFile == null) {
            return;
        }

        p = inPdfPanel.showPage(p);
        inPdfPanel.subPage = 0;
        outPdfPanel.showPage(4 * (p - 1) + 1);

        txtInPageNumber.setText("" + inPdfPanel.getPageNumber());
        txtOutPageNumber.setText("" + outPdfPanel.getPageNumber());
    }

    /**
     * Maps an output page back to its input page and quarter. Output 10 gives subPage (10-1)%4 = 1
     * and input page 1 + 9/4 = 3. The requested number is clamped to the output file first.
     */
    private void showOutPage(int p) {
        if (p == Integer.MIN_VALUE || outPdfPanel.pdfFile == null) {
            return;
        }

        p = outPdfPanel.showPage(p);
        inPdfPanel.subPage = (p - 1) % 4;
        inPdfPanel.showPage(1 + (p - 1) / 4);

        txtInPageNumber.setText("" + inPdfPanel.getPageNumber());
        txtOutPageNumber.setText("" + outPdfPanel.getPageNumber());
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cbRatio34) {
            // 0.75 turns on the fixed width-to-height constraint in adjustBound and 0 turns it
            // off. adjustBound runs at once so the boxes conform before the repaint.
            inPdfPanel.fixedAspectRatio = cbRatio34.isSelected() ? 0.75 : 0;
            inPdfPanel.adjustBound();
            inPdfPanel.repaint();
        } else if (e.getSource() == txtInPageNumber) {
            showInPage(string2Int(txtInPageNumber.getText()));
        } else if (e.getSource() == txtOutPageNumber) {
            showOutPage(string2Int(txtOutPageNumber.getText()));
        } else if (e.getSource() == btnInPrev) {
            showInPage(inPdfPanel.getPageNumber() - 1);
        } else if (e.getSource() == btnInNext) {
            showInPage(inPdfPanel.getPageNumber() + 1);
        } else if (e.getSource() == btnOutPrev) {
            showOutPage(outPdfPanel.getPageNumber() - 1);
        } else if (e.getSource() == btnOutNext) {
            showOutPage(outPdfPanel.getPageNumber() + 1);
        } else if (e.getSource() == btnLoad) {
            // Choose file
            JFileChooser fc;
            if (inFile == null) {
                fc = new JFileChooser();
            } else {
                // Opens the chooser at the previously chosen file.
                fc = new JFileChooser(inFile);
            }
            PdfFilter filter = new PdfFilter(this);
            fc.setFileFilter(filter);
            int returnVal = fc.showOpenDialog(frame);
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return;
            }
            inFile = fc.getSelectedFile();

            try {
                frame.setCursor(cursorWait);
                // loadPDF resets firstTime, so the boxes return to their defaults on the next
                // paint.
                inPdfPanel.loadPDF(inFile, 1);
                btnCutMerge.setEnabled(true);
                txtInPageNumber.setText("1");
                lblInNumPages.setText(" / " + inPdfPanel.getNumPages());
                txtMessageT.setText("Adjust and move the two cropped boxes to fit both columns");
                // Clears the output view and its fields, which belonged to the previous input.
                outPdfPanel.clear();
                txtOutPageNumber.setText("");
                lblOutNumPages.setText("");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(frame, "Error during loading input");
                ex.printStackTrace();
            } finally {
                frame.setCursor(cursorNormal);
            }
        } // Cut & merge
        else if (e.getSource() == btnCutMerge) {
            String in = inFile.getPath();
            // Drops the last four characters and appends a suffix, so "paper.pdf" becomes
            // "paper_1col.pdf" beside the input.
            String out = in.substring(0, in.length() - 4) + "_1col.pdf";
            try {
                int savePageNo = outPdfPanel.getPageNumber();
                // getPageNumber gives -1 when no output is loaded; page 1 stands in so the range
                // test below has a number.
                if (savePageNo == -1) {
                    savePageNo = 1;
                }
                frame.setCursor(cursorWait);

                int currentInPage = inPdfPanel.getPageNumber();
                // The margins come from the PDFPanel getters, already converted from pixels to
                // page units. Only the current input page number is passed.
                SplitMerge.split(in, out, currentInPage,
                        inPdfPanel.getLLMargin(), inPdfPanel.getLRMargin(),
                        inPdfPanel.getRLMargin(), inPdfPanel.getRRMargin(),
                        inPdfPanel.getLTMargin(), inPdfPanel.getLBMargin(),
                        topBottomOverlap); // 180*0.03937=7.08661

                // Keeps the output page being viewed if it is one of this input page's four. For
                // input 2 the range is 5..8: a saved page of 7 is kept, and a saved page of 3
                // falls back to 5.
                int outPageNo = 4 * (currentInPage - 1) + 1;
                if (outPageNo < savePageNo && savePageNo <= 4 * currentInPage) {
                    outPageNo = savePageNo;
                }
                // The output is loaded from the same path just passed to split, starting at the
                // chosen page.
                outPdfPanel.loadPDF(new File(out), outPageNo);
                txtOutPageNumber.setText("" + outPageNo);
                lblOutNumPages.setText(" / " + outPdfPanel.getNumPages());
                txtMessageT.setText(">>> The output pdf file was saved at  : " + out);

            } catch (Exception ex) {
                JOptionPane.showMessageDialog(frame, "Sorry, mission incomplete !!!");
                ex.printStackTrace();
            } finally {
                frame.setCursor(cursorNormal);
            }
        }
    }

    /**
     * PagePanel that can also draw and edit the two column boxes when show2colcrops is true. Box
     * coordinates are in pixels relative to the top-left of the drawn page, which sits at offset
     * (ml, mt) in the panel. The margin getters turn them into page units, and paint rescales them
     * when the drawn size changes.
     */
    class PDFPanel extends PagePanel {

        /**
         * Left box spans ll..lr horizontally and lt..lb vertically; right box spans rl..rr and
         * rt..rb. Every edit moves the tops together and the bottoms together.
         */
        double ll, lt, lr, lb, rl, rt, rr, rb;
        double pw, ph;
        double ml, mt;
        boolean firstTime = true;
        boolean show2colcrops = false;
        /**
         * Sizes seen at the last paint; a mismatch triggers proportional rescaling of the boxes.
         */
        double lastpw, lastph, lastPanelWidth, lastPanelHeight;
        /**
         * 0 means free resizing. A positive value fixes the width to height ratio of one
         * highlighted quarter, the box width over half its height plus the overlap.
         */
        double fixedAspectRatio = 0;
        PDFFile pdfFile;
        PDFPage pdfPage;
        /**
         * Quarter of the input page highlighted in paint, from its switch: 0 left top, 1 left
         * bottom, 2 right top, 3 right bottom.
         */
        int subPage = 0;

        public PDFPanel(boolean show2colcrops) {
            this.show2colcrops = show2colcrops;
            addMouseMotionListener(this);
        }

        /**
         * Reads the whole file into memory and parses it from a ByteBuffer. firstTime is set first
         * so the next paint rebuilds the default boxes for the new page.
         */
        public void loadPDF(File file, int pageNo) throws Exception {
            firstTime = true;
            // Load a pdf from a byte buffer
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            byte[] b = new byte[(int) raf.length()];
            raf.readFully(b);
            raf.close();
            ByteBuffer buf = ByteBuffer.wrap(b);

            // Create PDF object
            pdfFile = new PDFFile(buf);
            showPage(pageNo);
        }

        /**
         * Passes null to PagePanel's page display, then drops both references. Afterwards
         * getPageNumber and getNumPages return -1 and showPage(int) leaves the page unchanged.
         */
        public void clear() {
            showPage(null);
            pdfFile = null;
            pdfPage = null;
        }

        /**
         * Clamps to 1..n, so with 10 pages a request of 0 shows page 1 and 15 shows page 10. It
         * returns the clamped number. With no file, or with the Integer.MIN_VALUE sentinel, it
         * returns p unchanged and shows nothing new.
         */
        public int showPage(int p) {
            if (p > Integer.MIN_VALUE && pdfFile != null) {
                int n = pdfFile.getNumPages();
                p = Math.max(1, Math.min(n, p));
                pdfPage = pdfFile.getPage(p);
                showPage(pdfPage);
            }
            return p;
        }

        public int getPageNumber() {
            if (pdfPage == null) {
                return -1;
            }
            return pdfPage.getPageNumber();
        }

        public int getNumPages() {
            if (pdfFile == null) {
                return -1;
            }
            return pdfFile.getNumPages();
        }

        /**
         * Pixel distance from the page's left edge, scaled by page width over drawn width. For a
         * 612-unit page drawn 450 px wide, ll 5 gives 6.8.
         */
        public double getLLMargin() {
            return ll * pdfPage.getWidth() / pw;
        }

        /**
         * Measured from the right edge: lr 207 on the same page gives (450 - 207) * 612 / 450 =
         * 330.48.
         */
        public double getLRMargin() {
            return (pw - lr) * pdfPage.getWidth() / pw;
        }

        public double getRLMargin() {
            return rl * pdfPage.getWidth() / pw;
        }

        public double getRRMargin() {
            return (pw - rr) * pdfPage.getWidth() / pw;
        }

        /**
         * Vertical margins use page height over drawn height the same way; lt and lb also set the
         * right box's top and bottom, since these are shared.
         */
        public double getLTMargin() {
            return lt * pdfPage.getHeight() / ph;
        }

        public double getLBMargin() {
            return (ph - lb) * pdfPage.getHeight() / ph;
        }

        /**
         * Scales by new over old drawn width; lastpw must be nonzero, which paint checks before
         * calling.
         */
        private double adjX(double x) {
            return x * pw / lastpw;
        }

        private double adjY(double y) {
            return y * ph / lastph;
        }

        /**
         * Draws the page through PagePanel first. Boxes are drawn only for the crop-enabled panel
         * once a page is loaded.
         */
        public void paint(Graphics g) {
            super.paint(g);

            if (pdfPage == null || !show2colcrops) {
                return;
            }

            double asp = pdfPage.getAspectRatio();
            double width = getWidth();
            double height = getHeight();

            // Same fit as above in double precision: the page fills the height unless the panel is
            // relatively narrower than the page.
            pw = height * asp;
            ph = height;
            if (width / height < asp) {
                pw = width;
                ph = width / asp;
            }
            ml = Math.max(0, Math.abs(pw - getWidth())) / 2;
            mt = Math.max(0, Math.abs(ph - getHeight())) / 2;

            if (firstTime) {
                firstTime = false;
                rt = 5;
                lt = 5;
                ll = 5;
                double dw = pw * 45 / 100;
                rl = pw - 10 - dw;
                lr = ll + dw;
                rr = rl + dw;
                lb = rb = ph - 10;
                lastpw = 0;
            }
            // When the drawn page or the panel changed size since the last paint, the coordinates
            // are scaled by new over old size. A page drawn 400 wide and then 500 wide moves ll
            // from 40 to 50. lastpw is 0 before the first paint and after fresh defaults, which skips
            // this step.
            if (lastpw != 0 && (lastpw != pw || lastph != ph || lastPanelWidth != getWidth() || lastPanelHeight != getHeight())) {
                ll = adjX(ll);
                lt = adjY(lt);
                lr = adjX(lr);
                lb = adjY(lb);
                rl = adjX(rl);
                rt = adjY(rt);
                rr = adjX(rr);
                rb = adjY(rb);
            }
            // Re-applies the ratio constraint and the validity limits after any rescale; if the
            // result is invalid the previous coordinates stay.
            adjustBound();

            g.setColor(GREEN);
            g.fillRect((int) (ml + ll), (int) (mt + lt), (int) (lr - ll), (int) (lb - lt));
            g.setColor(BLUE);
            g.fillRect((int) (ml + rl), (int) (mt + rt), (int) (rr - rl), (int) (rb - rt));

            g.setColor(Color.BLACK);
            // Black line at half the shared box height, the boundary between the top and bottom
            // quarters.
            g.drawLine((int) ml, (int) (mt + (lb + lt) / 2), (int) (ml + pw), (int) (mt + (lb + lt) / 2));

            // Recorded after drawing so the next paint can detect a resize.
            lastpw = pw;
            lastph = ph;
            lastPanelWidth = getWidth();
            lastPanelHeight = getHeight();

            // Highlight the currently selected sub page
            Graphics2D g2 = (Graphics2D) g;
            g2.setStroke(stroke);
            g2.setColor(Color.RED);
            // Overlap converted from page units to pixels at the current scale.
            int ov = (int) (topBottomOverlap * ph / pdfPage.getHeight());
            // Ratio of one quarter: box width over half its height plus the overlap. With width
            // 200, height 520 and ov 5 this is 200 / 265 = 0.7547, shown as "0.75".
            double aspectRatio = (lr - ll) / ((lb - lt) / 2 + ov);

            int x = 0, y = 0;
            // Top quarters start at the box top. Bottom quarters start ov pixels above the
            // midline, so each highlighted quarter is half the height plus ov and overlaps its
            // neighbour.
            switch (subPage) {
                case 0:
                    x = (int) (ml + ll);
                    y = (int) (mt + lt);
                    break;
                case 1:
                    x = (int) (ml + ll);
                    y = (int) (mt + (lb + lt) / 2 - ov);
                    break;
                case 2:
                    x = (int) (ml + rl);
                    y = (int) (mt + lt);
                    break;
                case 3:
                    x = (int) (ml + rl);
                    y = (int) (mt + (lb + lt) / 2 - ov);
                    break;
            }
            g2.drawRect(x, y, (int) (lr - ll), (int) (lb - lt) / 2 + ov);
            // The ratio label is drawn in XOR mode against white at the quarter's top-left corner.
            g.setXORMode(Color.WHITE);
            g.setFont(bigFont);
            g.drawString(decimalFormat.format(aspectRatio), x + 2, y + 20);
        }

        /**
         * -1 when no drag is active. Otherwise it holds the action chosen on the first drag event,
         * and the hit tests keep returning it until release, so leaving the 5 px edge band
         * mid-drag does not change the action.
         */
        private int draggingMode = -1;
        private int xPressed, yPressed;
        private static final int MOVE_LEFT_BOX = 0;
        private static final int MOVE_RIGHT_BOX = 1;
        private static final int RESIZE_WEST = 2;
        private static final int RESIZE_EAST = 3;
        private static final int RESIZE_NORTH = 4;
        private static final int RESIZE_SOUTH = 5;

        /**
         * Press point in page coordinates, the baseline for the first drag delta.
         */
        public void mousePressed(MouseEvent e) {
            xPressed = e.getX() - (int) ml;
            yPressed = e.getY() - (int) mt;
        }

        /**
         * Ends the locked drag action so the next gesture is chosen afresh.
         */
        public void mouseReleased(MouseEvent e) {
            draggingMode = -1;
        }

        public void mouseExited(MouseEvent e) {
            frame.setCursor(cursorNormal);
        }

        /**
         * Tests edges before interiors, so a pointer within 5 px of an edge gets a resize cursor
         * rather than the move cursor.
         */
        public void mouseMoved(MouseEvent e) {
            int x = e.getX() - (int) ml;
            int y = e.getY() - (int) mt;
            Cursor cursor = cursorNormal;
            if (resizeWest(x, y)) {
                cursor = cursorResizeWest;
            } else if (resizeEast(x, y)) {
                cursor = cursorResizeEast;
            } else if (resizeNorth(x, y)) {
                cursor = cursorResizeNorth;
            } else if (resizeSouth(x, y)) {
                cursor = cursorResizeSouth;
            } else if (moveLeftBox(x, y)) {
                cursor = cursorHand;
            } else if (moveRightBox(x, y)) {
                cursor = cursorHand;
            }

            frame.setCursor(cursor);
        }

        /**
         * The baseline moves to each event's position, so every call applies only the delta since
         * the previous event.
         */
        public void mouseDragged(MouseEvent e) {
            int x = e.getX() - (int) ml;
            int y = e.getY() - (int) mt;
            adjustBound(x, y, true);
            xPressed = x;
            yPressed = y;
            repaint();
        }

        /**
         * Called with no mouse movement: only the ratio constraint and the validity limits are
         * applied.
         */
        public void adjustBound() {
            adjustBound(0, 0, false);
        }

        /**
         * Edits copies of all eight coordinates and commits them only when every limit passes, so
         * a rejected drag step leaves the boxes where they were.
         */
        private void adjustBound(int x, int y, boolean updateMouseEvent) {
            if (pdfPage == null) {
                return;
            }
            double ll0 = ll;
            double lt0 = lt;
            double lr0 = lr;
            double lb0 = lb;
            double rl0 = rl;
            double rt0 = rt;
            double rr0 = rr;
            double rb0 = rb;
            int dx = x - xPressed;
            int dy = y - yPressed;
            if (updateMouseEvent) {
                // West and east drags move the same edge of both boxes, north and south move both
                // tops or bottoms, and the move actions shift one box only.
                if (resizeWest(x, y)) {
                    ll0 += dx;
                    rl0 += dx;
                    draggingMode = RESIZE_WEST;
                } else if (resizeEast(x, y)) {
                    lr0 += dx;
                    rr0 += dx;
                    draggingMode = RESIZE_EAST;
                } else if (resizeNorth(x, y)) {
                    lt0 += dy;
                    rt0 += dy;
                    draggingMode = RESIZE_NORTH;
                } else if (resizeSouth(x, y)) {
                    lb0 += dy;
                    rb0 += dy;
                    draggingMode = RESIZE_SOUTH;
                } else if (moveLeftBox(x, y)) {
                    ll0 += dx;
                    lr0 += dx;
                    draggingMode = MOVE_LEFT_BOX;
                } else if (moveRightBox(x, y)) {
                    rl0 += dx;
                    rr0 += dx;
                    draggingMode = MOVE_RIGHT_BOX;
                }
            }

            // Sets the bottom so that (bottom - top) / 2 + ov equals width / ratio. Width 150,
            // ratio 0.75 and ov 5 give a bottom of top + 2 * (200 - 5), which is 395 for a top of
            // 5. If that reaches the page height, the top is moved up from the current bottom
            // instead.
            if (fixedAspectRatio > 0) {
                int ov = (int) (topBottomOverlap * ph / pdfPage.getHeight());
                double bb = lt0 + 2 * ((lr0 - ll0) / fixedAspectRatio - ov);
                if (bb < ph) {
                    rb0 = bb;
                    lb0 = bb;
                } else {
                    lt0 = rt0 = lb0 - 2 * ((lr0 - ll0) / fixedAspectRatio - ov);
                }
            }

            // Only accept the new bounds if both boxes stay valid
            if (lr0 < 20 || rl0 < 20
                    || ll0 < 0 || rr0 > pw
                    || lt0 < 0 || rt0 < 0
                    || lr0 > pw - 20 || rl0 > pw - 20
                    || lb0 > ph || rb0 > ph
                    || lr0 - ll0 < 20 || rr0 - rl0 < 20
                    || lb0 - lt0 < 20 || rb0 - rt0 < 20) {
            } else {
                ll = ll0;
                lt = lt0;
                lr = lr0;
                lb = lb0;
                rl = rl0;
                rt = rt0;
                rr = rr0;
                rb = rb0;
            }

        }

        /**
         * West is the west side of either box
         */
        private boolean resizeWest(int x, int y) {
            // Within 5 px of either left edge, and between the shared top and bottom. When the
            // boxes nearly touch, the right box's left edge counts only if it is nearer than the
            // left box's right edge. With lr 200 and rl 204, x 203 is west and x 201 is east.
            return draggingMode == RESIZE_WEST
                    || draggingMode < 0 && (Math.abs(x - ll) <= 5 || Math.abs(x - rl) <= 5 && Math.abs(x - rl) < Math.abs(x - lr))
                    && lt < y && y < lb;
        }

        /**
         * East is the east side of either box
         */
        private boolean resizeEast(int x, int y) {
            // Mirror of the west test. Near the left box's right edge, it counts only when that
            // edge is nearer than the right box's left edge.
            return draggingMode == RESIZE_EAST
                    || draggingMode < 0 && (Math.abs(x - rr) <= 5 || Math.abs(x - lr) <= 5 && Math.abs(x - lr) < Math.abs(x - rl))
                    && lt < y && y < lb;
        }

        /**
         * Interior of the left box inset by 5 px, so the edge bands stay free for resizing.
         */
        private boolean moveLeftBox(int x, int y) {
            return draggingMode == MOVE_LEFT_BOX
                    || draggingMode < 0 && ll + 5 < x && x < lr - 5 && lt + 5 < y && y < lb - 5;
        }

        private boolean moveRightBox(int x, int y) {
            return draggingMode == MOVE_RIGHT_BOX
                    || draggingMode < 0 && rl + 5 < x && x < rr - 5 && rt + 5 < y && y < rb - 5;
        }

        /**
         * Within 5 px of the shared top line and horizontally inside either box's inset interior.
         */
        private boolean resizeNorth(int x, int y) {
            return draggingMode == RESIZE_NORTH
                    || draggingMode < 0
                    && Math.abs(y - lt) <= 5
                    && (ll + 5 < x && x < lr - 5 || rl + 5 < x && x < rr - 5);
        }

        /**
         * Same as the north test, for the shared bottom line.
         */
        private boolean resizeSouth(int x, int y) {
            return draggingMode == RESIZE_SOUTH
                    || draggingMode < 0
                    && Math.abs(y - lb) <= 5
                    && (ll + 5 < x && x < lr - 5 || rl + 5 < x && x < rr - 5);
        }
    }
}
