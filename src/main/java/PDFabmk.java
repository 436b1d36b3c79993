/*
 * Copies every page of a source PDF into a new PDF through iText and adds an outline tree and
 * document info, both read from a plain-text bookmark file. It runs headless when given three
 * arguments (source, bookmark file, destination); otherwise it opens a Swing window with three
 * path fields that take a browse button or a dropped file, an outline-on-open checkbox, a progress
 * bar and a run button. readData parses the bookmark file into static flags and parallel arrays,
 * and putBMK then reads them while copying pages, so readData must run first and each run replaces
 * the previous run's state. modContents expands $ markers in bookmark titles using the page
 * counter pn, which putBMK advances once per page.
 */
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

public class PDFabmk extends JFrame implements ActionListener {
	/**
	 * Caps the number of bookmark lines that can be stored, since it sizes the three parallel
	 * arrays below.
	 */
	static final int MAXPAGE = 10000;
	static JButton btorg, btidx, btdst, btgo;
	static JTextField tforg, tfidx, tfdst;
	/**
	 * Shared starting directory for all three file choosers; set by a chooser's last directory or
	 * by the last dropped file.
	 */
	static File cpath = new File("");
	static JCheckBox cbshow = new JCheckBox("起動時にしおりを表示させる", true);
	static JProgressBar pbar = new JProgressBar(1, 100);
	// しおりファイルより
	static String title = new String("");
	static String subtitle = new String("");
	static String author = new String("");
	static String keywords = new String("");
	static String creator = new String("");
	/**
	 * pn starts at 1 for each run and grows by one per copied page, but a $=nnn marker in a title
	 * resets it, so later pages count on from the new value.
	 */
	static int np, pn; // np: しおりの個数、pn: 表題用のページ番号
	static boolean ftitle, fsubtitle, fauthor, fkeywords, fcreator;
	/**
	 * Entries 0 to np-1 of pageNum, pageLevel and contents describe one bookmark each, in
	 * bookmark-file order.
	 */
	static int[] pageNum = new int[MAXPAGE]; // しおりの対応ページ
	static int[] pageLevel = new int[MAXPAGE]; // しおりのレベル
	static String[] contents = new String[MAXPAGE]; // しおりの内容


	/**
	 * The frame and its fields are built even in command mode, because putBMK updates the progress
	 * bar and reads the checkbox.
	 */
	public static void main(String[] args) {
		PDFabmk fabmk = new PDFabmk();
		fabmk.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		fabmk.setBounds(100,100,360,220);
		fabmk.setTitle("PDF add Bookmark");
		// dropイベント受付登録
		new DropTarget(tforg, new dtAdapter(tforg));
		new DropTarget(tfidx, new dtAdapter(tfidx));
		new DropTarget(tfdst, new dtAdapter(tfdst));

		// コマンド動作
		if ( args.length == 3 ) {
			// 存在チェック
			if ( !( new File(args[0]).exists() ) ) {
				// Only the source PDF and the bookmark file are checked; the destination is
				// created or overwritten without asking.
				System.out.println("Error: " + args[0] + " は存在しません。");
				System.exit(1);
			}
			if ( !( (new File(args[1])).exists() ) ) {
				System.out.println("Error: " + args[1] + " は存在しません。");
				System.exit(1);
			}
			// The exit status is 1 for a missing input or when putBMK fails, and 0 when it
			// succeeds.
			if (!putBMK(args[0], args[1], args[2])) System.exit(1);
			System.exit(0);
		} else {
		fabmk.setVisible(true);
		}
	} // main

	/*
	 * =====================================================
	 * ドラッグ＆ドロップ（D&D）対応クラス
	 * =====================================================
	 */
	private static class dtAdapter extends DropTargetAdapter {
		private JTextField x;
		dtAdapter(JTextField x) {this.x = x;} // x: ドロップを受け付けるコンポーネント
		/**
		 * Only the file-list flavor is handled; when several files are dropped, each overwrites
		 * the field, so the last one stays.
		 */
		public void drop(DropTargetDropEvent event) {
			try {
				Transferable t = event.getTransferable();
				// ドロップされたデータの形式を調べる
				DataFlavor[] df = t.getTransferDataFlavors();
				for (int i = 0; i < df.length; i++) {
					if (df[i].isFlavorJavaFileListType()) {
						// ファイルリスト形式のドロップ
						// ドロップ動作を決める（COPY_OR_MOVE）
						event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
						// このTransferableから受け取る
						List filelist = (List)t.getTransferData(df[i]);
						for (int j = 0; j < filelist.size(); j++) {
							// ファイル名（とりあえずパス付きで）
							cpath = (File)filelist.get(j) ;
							x.setText(cpath.getAbsolutePath());
						}
					} //if
				} //for
			}catch(IOException e){
				e.printStackTrace();
			}catch(UnsupportedFlavorException e2){
				e2.printStackTrace();
			}finally{
				// The drop is reported complete even when reading the data threw.
				event.dropComplete(true);
			}
		}
	}

	/**
	 * Six grid rows: three path rows, the checkbox, the progress bar with run button, and a label
	 * row.
	 */
	PDFabmk() {
		getContentPane().setLayout(new GridLayout(6, 1));
		// 元データファイル口
		Panel p0 = new Panel();
		p0.setLayout(new FlowLayout());
		JLabel lbl1 = new JLabel("元PDFファイル");
		lbl1.setPreferredSize(new Dimension(100,25));
		p0.add(lbl1);
		tforg = new JTextField("", 15);
		p0.add(tforg);
		btorg = new JButton("参照");
		btorg.addActionListener(this);
		btorg.setPreferredSize( new Dimension(60,25));
		p0.add(btorg);
		getContentPane().add(p0);
		// しおりファイル口
		Panel p1 = new Panel();
		p1.setLayout(new FlowLayout());
		JLabel lbl2 = new JLabel("しおりファイル");
		lbl2.setPreferredSize(new Dimension(100,25));
		p1.add(lbl2);
		tfidx = new JTextField("", 15);
		p1.add(tfidx);
		btidx = new JButton("参照");
		btidx.addActionListener(this);
		p1.add(btidx);
		getContentPane().add(p1);
		// 保存ファイル口
		Panel p2 = new Panel();
		p2.setLayout(new FlowLayout());
		JLabel lbl3 = new JLabel("保存先ファイル");
		lbl3.setPreferredSize(new Dimension(100,25));
		p2.add(lbl3);
		tfdst = new JTextField("", 15);
		p2.add(tfdst);
		btdst = new JButton("参照");
		btdst.addActionListener(this);
		p2.add(btdst);
		getContentPane().add(p2);
		getContentPane().add(cbshow);
		// Progressbar
		Panel p3 = new Panel();
		p3.setLayout(new FlowLayout());
		pbar.setValue(0);
		pbar.setPreferredSize(new Dimension(140,25));
		p3.add(pbar);
		// GO!! ボタン
		btgo = new JButton("しおり追加");
		btgo.addActionListener(this);
		btgo.setPreferredSize(new Dimension(140,25));
		p3.add(btgo);
		getContentPane().add(p3);
		// Label 表示
		Panel p4 = new Panel();
		p4.setLayout(new FlowLayout());
		p4.add(new JLabel("   ver. 1.02  by T.Sample 2012/12/07",SwingConstants.RIGHT));
		getContentPane().add(p4);

	} // コンストラクタ

	/*
	 * =====================================================
	 * 結果一時格納処理
	 */
	static void getContents(String line) {
		// Expects a line that begins with a digit. Example: "12\t\tIntro" gives page 12, two
		// whitespace characters so level 1, and text "Intro"; "3 Chapter" gives page 3 at level 0.
		int i, j, k;
		j = 0;
		k = 0;
		i = 0;
		// ページ番号・レベル解読
		while (true) {
			// A line made only of digits is dropped; np is not increased, so the next bookmark
			// reuses this slot.
			if (i >= line.length()) return; // 内容のない行は無視
			if (line.charAt(i) < '0') break;
			if (line.charAt(i) > '9') break;
			j = j * 10;
			// indexOf on the digit string yields the digit's numeric value.
			j = j + "0123456789".indexOf(line.charAt(i++));
		}
		pageNum[np] = j;
		while (true) { // ページ番号・レベル解読
			// A line with no text after the whitespace is dropped the same way, after pageNum for
			// the slot was already written.
			if (i >= line.length()) return; // 内容のない行は無視
			if (line.charAt(i) == ' ') {
				i++;
				k++;
			} else if (line.charAt(i) == '\t') {
				i++;
				k++;
			} else {
				// The first separator is not counted as depth, so the count of spaces and tabs
				// minus one is the level.
				pageLevel[np] = k - 1; // レベル一時格納
				break;
			}
		}
		// 内容格納
		contents[np++] = line.substring(i);
	}
	/*
	 * =====================================================
	 * データファイル読み込み
	 */
	static void readData(String path) throws IOException {
		String line;
		// Flags and the bookmark count are reset on every call, but the title, author and other
		// strings keep their previous values until a line replaces them.
		ftitle = fsubtitle = fauthor = fkeywords = fcreator = false;
		np = 0;
		try (FileReader rsf = new FileReader(path); BufferedReader sff = new BufferedReader(rsf)) {
			// しおりファイル読み込み
			while ((line = sff.readLine()) != null) {
				if (line.equals("")) {}
				else {
					switch ( line.charAt(0) ) {
						case 't': ftitle = true;
							// Text starts at index 2, skipping the key letter and one separator,
							// as in "t My Title"; a line of two characters or fewer sets the flag
							// but keeps the old text.
							if(line.length() > 2) title = line.substring(2);
							break;
						case 's': fsubtitle = true;
							if(line.length() > 2) subtitle = line.substring(2);
							break;
						case 'a': fauthor = true;
							if(line.length() > 2) author = line.substring(2);
							break;
						case 'k': fkeywords = true;
							if(line.length() > 2) keywords = line.substring(2);
							break;
						case 'c': fcreator = true;
							if(line.length() > 2) creator = line.substring(2);
							break;
						// Only lines whose first character is 1 to 9 become bookmarks; any other
						// line is ignored.
						default: if ( line.charAt(0) >= '1' && line.charAt(0) <= '9' ) getContents(line);
					}
				}
			}
		}
	}
	/*
	 * ===================================================================
	 * しおり表題編集
	 */
	static String modContents(String contents){
		// "$=nnn" sets pn to nnn and outputs it, "$$" outputs a literal $, and a lone "$" outputs
		// pn. Example: with pn 5, "p.$" becomes "p.5", and "$=10 x" becomes "10 x" with pn now 10.
		int i, length;
		String result;
		result = "";
		length = contents.length(); // 文字列の長さ
		for (i = 0; i < length; i++) {
			if (contents.charAt(i) == '$') { // $データ
				if (i < (length -1) && contents.charAt(i+1) == '=') { // $=nnn
					pn = 0;
					for ( i=i+2; i<length; i++ ) {
						if (contents.charAt(i) < '0') break;
						if (contents.charAt(i) > '9') break;
						pn = pn * 10;
						pn = pn + "0123456789".indexOf(contents.charAt(i));
					}
					// Steps back so that the outer loop's increment lands on the first non-digit
					// instead of skipping it.
					i--;
					result += Integer.toString(pn);

				}
				else if (i < (length -1) && contents.charAt(i+1) == '$') { // $$
					result += "$";
					i++;
				}
				else { // $
					result += Integer.toString(pn);
				}
			} else {
				result += contents.charAt(i);
			}
		}
		return(result);
	}
	/*
	 * ===================================================================
	 * PDFファイルに書き込み処理
	 */
	static boolean putBMK(String path1, String path2, String dstpath) {
		int orgNp, orgNo;
		PdfReader reader1;
		PdfImportedPage page;
		PdfWriter writer;
		Document document;
		PdfContentByte cb;
		PdfDestination dest;
		// x[n] holds the most recent outline entry at level n, so a level-n entry is attached
		// under the latest entry at level n-1.
		PdfOutline[] x = new PdfOutline[100];

		pbar.setStringPainted(false);
		try {
			// The bookmark file is parsed before the source is opened, so a parse failure creates
			// no output file.
			readData(path2);
			reader1 = new PdfReader(path1);
			orgNp = reader1.getNumberOfPages(); // 入力ファイルのページ数
			Map<String, String> info = reader1.getInfo();
			document = new Document(reader1.getPageSize(1));
			writer = PdfWriter.getInstance(document, new FileOutputStream(dstpath));
			document.open();
			/*	DocumentInfo set */
			if (ftitle) document.addTitle(title);
			else if (info.get("Title") != null) document.addTitle(info.get("Title"));
			if (fauthor) document.addAuthor(author);
			else if (info.get("Author") != null) document.addAuthor(info.get("Author"));
			if (fsubtitle) document.addSubject(subtitle);
			else if (info.get("Subject") != null) document.addSubject(info.get("Subject"));
			if (fkeywords) document.addKeywords(keywords);
			else if (info.get("Keywords") != null) document.addKeywords(info.get("Keywords"));
			if (fcreator) document.addCreator(creator);
			else if (info.get("Creator") != null) document.addCreator(info.get("Creator"));
			// When the checkbox is ticked, viewers are asked to show the outline pane when the
			// file is opened.
			if (cbshow.isSelected()) writer.setViewerPreferences(PdfWriter.PageModeUseOutlines);
			cb = writer.getDirectContent();
			pbar.setMaximum(orgNp);
			pbar.setValue(0);
			// Painting right away keeps the bar moving while this loop holds the thread that would
			// otherwise repaint it.
			pbar.paintImmediately(pbar.getVisibleRect());
			orgNo = 1;
			pn = 1;
			while (orgNo <= orgNp) {
				// Each new page takes its own source page's rotated size, so mixed page sizes and
				// orientations are kept.
				document.setPageSize(reader1.getPageSizeWithRotation(orgNo)); // ページごとの大きさと回転
				document.newPage();
				pbar.setValue(orgNo);
				pbar.paintImmediately(pbar.getVisibleRect());
				page = writer.getImportedPage(reader1, orgNo);
				// しおりの書き込み
				for (int i=0; i<np; i++) {
					// Every bookmark is scanned for each page, so entries for the same page appear
					// in file order, and a page number of 0 or above the page count is never
					// matched.
					if ( pageNum[i] == orgNo ) {
						dest = new PdfDestination(PdfDestination.FITH);
						// A level-0 entry hangs from the root outline and becomes the parent for
						// any following level-1 entries.
						if (pageLevel[i] == 0) x[0] = new PdfOutline(cb.getRootOutline(), dest, modContents(contents[i]));
						else {
							// Parents are only ever set at levels reached earlier, so a level-2
							// entry before any level-1 entry stops the run with a message.
							if (x[ pageLevel[i] - 1 ] == null) {
								JOptionPane.showMessageDialog(null, "「" + contents[i] + "」の上のレベルの見出しがありません", "処理を中断します", JOptionPane.INFORMATION_MESSAGE);
								pbar.setValue(0);
								return false;
							}
							x[ pageLevel[i] ] = new PdfOutline(x[ pageLevel[i] - 1 ], dest, modContents(contents[i]));
						}
					}
				} // for
				// ページ画像書き込み
				switch (reader1.getPageRotation(orgNo)) { // 回転したページは回して置く
					// Each case draws the page with a rotation matrix that turns its content
					// upright inside the rotated page size set above; unrotated pages use the
					// identity matrix.
					case 90: cb.addTemplate(page, 0, -1, 1, 0, 0, page.getWidth()); break;
					case 180: cb.addTemplate(page, -1, 0, 0, -1, page.getWidth(), page.getHeight()); break;
					case 270: cb.addTemplate(page, 0, 1, -1, 0, page.getHeight(), 0); break;
					default: cb.addTemplate(page, 1, 0, 0, 1, 0, 0);
				}
				orgNo++;
				// Incremented with orgNo, so a lone $ shows the page number, or the number counted
				// on from the last $=nnn marker.
				pn++;
			}
			document.close();
			pbar.setStringPainted(true);
			pbar.setString("処理完了");
		} catch (Exception e) {
			// Any exception, including a bad path or an unreadable PDF, is reported only on the
			// progress bar and as a false result.
			e.printStackTrace();
			pbar.setStringPainted(true);
			pbar.setString("処理失敗");
			return false;
		}
		return true;
	}
	/*
	 * ======================================================
	 * ボタンが押された時の処理
	 */
	public void actionPerformed(ActionEvent event) {
		JFileChooser filechooser;
		if (event.getSource().equals(btorg)) {
			// The first chooser opens at its default directory; later ones open where the last
			// selection or drop left cpath.
			if (cpath.getPath().equals("")) {
				filechooser = new JFileChooser();
			} else {
				filechooser = new JFileChooser(cpath);
			}
			filechooser.addChoosableFileFilter(new FileNameExtensionFilter("PDF document (*.pdf)", "pdf" ) );
			int selected = filechooser.showOpenDialog(this);
			if (selected == JFileChooser.APPROVE_OPTION) {
				cpath = filechooser.getCurrentDirectory();
				tforg.setText(filechooser.getSelectedFile().getPath());
			}
		} else if (event.getSource().equals(btidx)) {
			if (cpath.getPath().equals("")) {
				filechooser = new JFileChooser();
			} else {
				filechooser = new JFileChooser(cpath);
			}
			filechooser.addChoosableFileFilter(new FileNameExtensionFilter("Text document (*.txt)", "txt" ) );
			int selected = filechooser.showOpenDialog(this);
			if (selected == JFileChooser.APPROVE_OPTION) {
				cpath = filechooser.getCurrentDirectory();
				tfidx.setText(filechooser.getSelectedFile().getPath());
			}
		} else if (event.getSource().equals(btdst)) {
			if (cpath.getPath().equals("")) {
				filechooser = new JFileChooser();
			} else {
				filechooser = new JFileChooser(cpath);
			}
			filechooser.addChoosableFileFilter(new FileNameExtensionFilter("PDF document (*.pdf)", "pdf" ) );
			int selected = filechooser.showSaveDialog(this);
			if (selected == JFileChooser.APPROVE_OPTION) {
				cpath = filechooser.getCurrentDirectory();
				tfdst.setText(filechooser.getSelectedFile().getPath());
			}
		} else if (event.getSource().equals(btgo)) {
			// The three paths must be non-empty before any file is touched.
			if (tforg.getText().equals("")) {
				JOptionPane.showMessageDialog(this, "元PDFファイルを指定してください", "処理ができません", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if (tfidx.getText().equals("")) {
				JOptionPane.showMessageDialog(this, "しおりファイルを指定してください", "処理ができません", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if (tfdst.getText().equals("")) {
				JOptionPane.showMessageDialog(this, "保存先ファイルを指定してください", "処理ができません", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// Plain text comparison: two different spellings of the same file are not detected.
			if (tfdst.getText().equals(tforg.getText())) {
				JOptionPane.showMessageDialog(this, "元PDFファイルと保存先ファイルは別のものを指定してください", "処理ができません", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// Anything other than OK cancels the run.
			if ( (new File(tfdst.getText())).exists() ) { // 保存先ファイルが存在したら
				if ( JOptionPane.showConfirmDialog(this, "上書きをしても良いのですか？", "保存先ファイルが既に存在します", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE) != JOptionPane.OK_OPTION ) return;
			}
			// The result is not checked here; success or failure is shown on the progress bar or
			// in a dialog.
			putBMK(tforg.getText(), tfidx.getText(), tfdst.getText());
		}
	}
}
