/*
 * Thread that calls SplitMerge.split for the left panel's current page. It turns box pixel
 * coordinates into margins with caller-supplied scale factors instead of the panel's getters, and
 * rethrows any failure unchecked.
 */
package spj;

class SplitThread extends Thread {
    final String in;
    final String tmp;
    /**
     * Page units per pixel horizontally and, below, vertically; each is multiplied into the pixel
     * margins.
     */
    final float adjW;
    final float adjH;
    final Main main;
    
    SplitThread(Main main, String in, String tmp, float adjW, float adjH) {
        this.main = main;
        this.in = in;
        this.tmp = tmp;
        this.adjW = adjW;
        this.adjH = adjH;
    }
    
    public void run() {
        try {
            SplitMerge.split(in, tmp, main.getInPdfPanel().getPageNumber(),
                    main.getInPdfPanel().ll*adjW, (main.getInPdfPanel().pw-main.getInPdfPanel().lr)*adjW,
                    main.getInPdfPanel().rl*adjW, (main.getInPdfPanel().pw-main.getInPdfPanel().rr)*adjW,
                    main.getInPdfPanel().lt*adjH, (main.getInPdfPanel().ph-main.getInPdfPanel().lb)*adjH,
                    Main.topBottomOverlap);
        } catch( Exception e) {
            // Wraps the checked exception, since run cannot declare it.
            throw new RuntimeException(e);
        }
    }
}
