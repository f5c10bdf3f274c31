/*
 * Splits every page of a PDF into four cropped copies and writes them to a new PDF. split reads
 * the crop box of one reference page, derives four crop rectangles from the margins and an
 * overlap, then stamps each source page four times, giving each copy its own crop box. pageBox and
 * toString read and format a crop box.
 */
package spj;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;

public class SplitMerge {
    static final float HALF_CM = 14.17f;

    static void split(String in, String out, int refPageNo,
		      double mlL, double mrL, double mlR, double mrR,
		      double mt, double mb, double ov)  throws Exception {

	Rectangle box= pageBox(in, refPageNo);
	// Height of one half after removing the top and bottom margins; a 842-point box with mt = mb =
	// 36 gives (842 - 72) / 2 = 385.
	double outH = (box.getTop() - box.getBottom() - mt - mb)/ 2.0;

	// margins of the four output regions: upper and lower half with the L margins,
	// then upper and lower half with the R margins; halves overlap by ov
	double[] left = 				{ mlL,      mlL,                   mlR,     mlR };
	double[] right= 				{ mrL,      mrL,                   mrR,     mrR };
	// Lower regions start ov points above the middle, so the halves overlap; with mt = 36, outH =
	// 385 and ov = 10 the top margin is 411.
	double[] top  = 				{ mt,      mt+outH-ov,             mt,     mt+outH-ov };
	double[] bottom = 			{ mb+outH-ov,  mb,                 mb+outH-ov, mb };

	PdfReader reader= new PdfReader(in); 
        int numPages= reader.getNumberOfPages();

	Rectangle ps= reader.getCropBox(refPageNo);
	float pl= ps.getLeft();
	float pb= ps.getBottom();
	float pr= ps.getRight();
	float pt= ps.getTop();

	Rectangle[] cropBoxes= new Rectangle[left.length];
	for (int k= 0; k < left.length; k++)  {
	    // Every source page is cut with these boxes, all taken from the reference page's geometry.
	    cropBoxes[k]= new Rectangle((float) (pl+left[k]), (float) (pb + bottom[k]),  
					(float) (pr-right[k]), (float) (pt - top[k]));
	}

	Document document = new Document(ps);
	PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(out));
	writer.setCropBoxSize(cropBoxes[0]);

	document.open();
	PdfContentByte ctb= writer.getDirectContent();

        for (int i= 1 ; i <= numPages; i++) {
	    for (int k= 0; k < left.length; k++)  {
		// The crop box must be set before newPage so it applies to the page being started.
		writer.setCropBoxSize(cropBoxes[k]);
		document.newPage();
		PdfImportedPage importedPage= writer.getImportedPage(reader, i);
		// Identity transform, so content keeps its position and only the crop box decides what
		// shows.
		ctb.addTemplate(importedPage, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f);
	    }
	}


	document.close();
	writer.close();
	reader.close();
    }

    static Rectangle pageBox(String file, int pageNo) throws Exception   {
	PdfReader reader= new PdfReader(file); 
	Rectangle box= reader.getCropBox(pageNo);
	reader.close();
	return box;
    }

    /**
     * Formats as [left : bottom : right : top].
     */
    static String toString(  Rectangle box)  {
	String out= "";
	out += "[";
	out += box.getLeft() + " : ";
	out += box.getBottom() + " : ";
	out += box.getRight() + " : ";
	out += box.getTop();
	out += "]";
	return out;
    }

}
