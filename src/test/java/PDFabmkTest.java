/*
 * Tests PDFabmk.putBMK, which writes a copy of a source PDF with an outline and document info
 * taken from a text bookmark file. Each test builds a small PDF, writes bookmark text, runs put,
 * and then reads the result back, turning the outline into one string with outline. PDFabmk.cbshow
 * is static state that decides whether the page mode is set.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFabmkTest {
	/**
	 * JUnit gives each test a fresh directory, and the file names inside it are fixed, so a second
	 * put overwrites the first result.
	 */
	@TempDir
	Path dir;

	// 元PDFファイルを作る（2ページ目からは横置きのA5、fullInfo: 表題・作成者以外の情報も入れる）
	String source(int pages, boolean fullInfo) throws Exception {
		File file = dir.resolve("src.pdf").toFile();
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.addTitle("Source Title");
		document.addAuthor("Source Author");
		if (fullInfo) {
			document.addSubject("Source Subject");
			document.addKeywords("Source Keywords");
			document.addCreator("Source Creator");
		}
		document.open();
		for (int i = 1; i <= pages; i++) {
			// The new size applies from the next newPage, so page 1 keeps the default size and
			// later pages are landscape A5, which lets the size check catch a wrong size or
			// rotation.
			if (i == 2) document.setPageSize(PageSize.A5.rotate());
			document.newPage();
			document.add(new Paragraph("page " + i));
		}
		document.close();
		return file.getPath();
	}

	String bookmarks(String text) throws Exception {
		return Files.writeString(dir.resolve("bmk.txt"), text).toString();
	}

	// しおりを「表題@ページ[子]」の形に並べる
	static String outline(List<Map<String, Object>> list) {
		String s = "";
		for (Map<String, Object> b : list) {
			if (!s.isEmpty()) s += ", ";
			// Page holds the page number followed by the view, so only the first token is kept;
			// kids follow their parent directly, as in Cover 1@1[Preface $5@2].
			s += b.get("Title") + "@" + ((String)b.get("Page")).split(" ")[0];
			if (b.get("Kids") != null) s += outline((List<Map<String, Object>>)b.get("Kids"));
		}
		return "[" + s + "]";
	}

	PdfReader put(String src, String bmk) throws Exception {
		String dst = dir.resolve("dst.pdf").toString();
		assertTrue(PDFabmk.putBMK(src, bmk, dst));
		return new PdfReader(dst);
	}

	@Test
	void putBMKWritesPagesOutlineAndInfo() throws Exception {
		String src = source(4, true);
		// By the asserts below: t and a set title and author; blank, unknown and title-less lines
		// are dropped; extra leading whitespace nests a line; $ becomes the page's number and $$ a
		// literal $; $=10 numbers page 3 as 10, so page 4 is 11.
		String bmk = bookmarks("t File Title\na File Author\n\nx ignored\n1 Cover $\n2  Preface $$5\n3 Body $=10\n3\n4 \t\n4\t\tPart $\n");
		PDFabmk.cbshow.setSelected(true);
		PdfReader reader = put(src, bmk);
		assertEquals(4, reader.getNumberOfPages());
		PdfReader in = new PdfReader(src);
		for (int i = 1; i <= 4; i++) { // ページの大きさ・回転と文字の位置
			assertEquals(in.getPageSizeWithRotation(i).toString(), reader.getPageSizeWithRotation(i).toString());
			assertEquals(new PdfTextExtractor(in, true).getTextFromPage(i), new PdfTextExtractor(reader, true).getTextFromPage(i));
		}
		assertEquals("[Cover 1@1[Preface $5@2], Body 10@3[Part 11@4]]", outline(SimpleBookmark.getBookmarkList(reader)));
		Map<String, String> info = reader.getInfo();
		assertEquals("File Title", info.get("Title"));
		assertEquals("File Author", info.get("Author"));
		assertEquals("Source Subject", info.get("Subject"));
		assertEquals("Source Keywords", info.get("Keywords"));
		assertEquals("Source Creator", info.get("Creator"));
		assertEquals(PdfName.USEOUTLINES, reader.getCatalog().get(PdfName.PAGEMODE));

		// cbshow is static, so it is set back afterwards to keep other tests independent of order.
		PDFabmk.cbshow.setSelected(false);
		assertNull(put(src, bmk).getCatalog().get(PdfName.PAGEMODE));
		PDFabmk.cbshow.setSelected(true);
	}

	@Test
	void putBMKLeavesOutInfoTheSourceLacks() throws Exception {
		// With no t or a lines, the source's own title and author carry over.
		PdfReader reader = put(source(3, false), bookmarks("1 One\n3 Three\n"));
		assertEquals("[One@1, Three@3]", outline(SimpleBookmark.getBookmarkList(reader)));
		assertEquals("Source Title", reader.getInfo().get("Title"));
		assertEquals("Source Author", reader.getInfo().get("Author"));
	}

	@Test
	void putBMKKeepsEveryBookmarkOfAPage() throws Exception {
		// Two bookmarks share each page, and all four must survive, with the indented ones nested
		// under Chapter 1.
		PdfReader reader = put(source(2, true), bookmarks("1 Chapter 1\n1  Section 1.1\n2  Section 1.2\n2 Chapter 2\n"));
		assertEquals("[Chapter 1@1[Section 1.1@1, Section 1.2@2], Chapter 2@2]", outline(SimpleBookmark.getBookmarkList(reader)));
	}

	@Test
	void putBMKReportsAFailure() throws Exception {
		String src = source(1, true);
		String bmk = bookmarks("1 One\n");
		// A text file as the PDF, then a directory as the bookmark file: putBMK must return false.
		assertFalse(PDFabmk.putBMK(bmk, bmk, dir.resolve("dst.pdf").toString())); // 元PDFファイルが読めない
		assertFalse(PDFabmk.putBMK(src, dir.toString(), dir.resolve("dst.pdf").toString())); // しおりファイルが読めない
	}
}
