/*
 * Opens one book file at a time through a shared instance, loads its header and word book tree,
 * then reads a few special root nodes (styles, global info, frame table) and caches what they
 * parse to in fields. The image and warm-up nodes are only located at open, and their children's
 * bytes are read later on request. The other methods treat the root's children as chapters and
 * their leaves as study goals or topics, read and decrypt leaf bytes into each item only when
 * asked, and drop them again through the free methods. Every later read goes through the stream
 * kept open by openSydFile, so openSydFile must succeed before the other calls return data.
 * closeSydFile resets all of this state.
 */
package tw.com.ralvotra.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SydWrapper {
	
	/**
	 * Created eagerly and shared by every caller, so there is only one open book at a time;
	 * opening another book through any caller closes the current one.
	 */
	private static SydWrapper _sharedInstance = new SydWrapper();
	
	/**
	 * Kept open after openSydFile because leaf bytes are read later on demand by loadLeafData and
	 * getPictureImage; only closeSydFile closes it and drops the reference.
	 */
	private SyInputStream mInputStream = null;
	/**
	 * Set true only at the end of a fully successful openSydFile; most lookup methods return null,
	 * -1 or false while it is false.
	 */
	private boolean mIsSydOpened = false;
	private SyWordBook<SyItem> mWordBook = null;
	
	/**
	 * The node fields are filled in openSydFile by findNode with the TAG_ names below, and each
	 * stays null when the book has no such node.
	 */
	private SyTreeNode<SyItem> mCssStylesNode = null;
	/**
	 * Maps the text between a '.' and the next '{' to the text inside the braces, filled by
	 * parseCssStyleData.
	 */
	private Map<String, String> mCssStyleMap = new HashMap<String, String>();
	private SyTreeNode<SyItem> mImageNode = null;
	private SyTreeNode<SyItem> mFrameTableNode = null;
	private SyTreeNode<SyItem> mWarmupNode = null;
	private SyTreeNode<SyItem> mGlobalTInfoNode = null;
	/**
	 * One int per four bytes of the frame table leaf, built once at open; null when the book has
	 * no frame table.
	 */
	private int[] mFrameTableArray = null;
	
	private String mSydFilename = null;
	
	/**
	 * Sentence index to the second ';' field of its item in the <sentences> block of the global
	 * TINFO data.
	 */
	private Map<Integer, String> mMapOfSentenceParts = new HashMap<Integer, String>();
	
	/**
	 * The word counts are filled from the <statistics> block of the global TINFO data; a count
	 * whose tag is missing keeps its reset value of 0.
	 */
	private int mGeptWordsOfLevel1 = 0;
	private int mGeptWordsOfLevel2 = 0;
	private int mGeptWordsOfLevel3 = 0;
	private int mGeptWordsOfLevelOther = 0;
	
	private int mCeecWordsOfLevel1 = 0;
	private int mCeecWordsOfLevel2 = 0;
	private int mCeecWordsOfLevel3 = 0;
	private int mCeecWordsOfLevel4 = 0;
	private int mCeecWordsOfLevel5 = 0;
	private int mCeecWordsOfLevel6 = 0;
	private int mCeecWordsOfLevelOther = 0;
	
	private int mToeicWordsOfLevel1 = 0;
	private int mToeicWordsOfLevelOther = 0;
	
	private int mWfWordsOfLevel1 = 0;
	private int mWfWordsOfLevel2 = 0;
	private int mWfWordsOfLevel3 = 0;
	private int mWfWordsOfLevel4 = 0;
	private int mWfWordsOfLevel5 = 0;
	private int mWfWordsOfLevel6 = 0;
	private int mWfWordsOfLevel7 = 0;
	private int mWfWordsOfLevel8 = 0;
	private int mWfWordsOfLevelOther = 0;
	
	/**
	 * Passed as the second argument of findNode: HEAD_ONLY is used for the image and warm-up
	 * nodes, DATA_ONLY for the nodes whose bytes are read at open and for picture leaves.
	 */
	public static final int RWF_TYPE_ALL = 0;
	public static final int RWF_TYPE_HEAD_ONLY = 1;
	public static final int RWF_TYPE_DATA_ONLY = 2;
	public static final int RWF_TYPE_MASK = 15;
	
	/**
	 * IDs of special root children; the chapter lists compare against them case-insensitively and
	 * skip them.
	 */
	public static final String TAG_STYLES = "STYLES";
	public static final String TAG_FRMTBL = "FRMTBL";
	public static final String TAG_NDIMG = "NDIMG";
	public static final String TAG_WARMUP= "$$$WARM";
	public static final String TAG_TINFO = "TINFO";
	

	public static SydWrapper getSharedInstance() {
		return _sharedInstance;
	}
	
	public boolean isSydOpened() {
		return mIsSydOpened;
	}
	
	public SyWordBook<SyItem> getWordBook() {
		return mWordBook;
	}
	
	/**
	 * Returns true only when the word book loads; a null name returns false and leaves any current
	 * book open, while any other call first closes the current book, so a failed open leaves no
	 * book open.
	 */
	public boolean openSydFile(String sydFilename) {
		if(sydFilename == null)
			return false;
		
		if(mIsSydOpened)
			closeSydFile();
		
		boolean bRet = false;
		try {
			// A missing file is caught by the outer handler, bRet stays false and the final else
			// branch closes the state.
			mInputStream = new SyInputStream(sydFilename);		
			
			RenberioHeader header = new RenberioHeader();
			try {
				// The header supplies the encode mode for the word book and the file position
				// where the word book data starts.
				header.load(mInputStream, 0L);
				
				// The word book creates its items through newItem, which here always returns a plain
				// SyItem.
				SyWordBook<SyItem> wordBook = new SyWordBook<SyItem>(header.mEncodeMode) {
					@Override
					public SyItem newItem(){
						return new SyItem();
					}
				};
				
				// The third argument is 0 here; mWordBook is assigned only when this load reports
				// success.
				bRet = wordBook.load(mInputStream, header.mDataPosition, 0);
				if(bRet) {
					mWordBook = wordBook;
					// The styles bytes are read, decrypted and stored on the item right away,
					// because getCssStyleData decodes them from mLeafData.
					mCssStylesNode = mWordBook.findNode(TAG_STYLES, RWF_TYPE_DATA_ONLY);
					if(mCssStylesNode != null) {
						SyItem nodeItem = mCssStylesNode.getData();
						byte[] data = mWordBook.getLeafData(nodeItem, mInputStream);
						SyDecrypt.decrypt(mWordBook.mEncMode, data);
						// A zero final byte is replaced with 0x20 before the bytes are decoded as
						// UTF-16LE text.
						if (data[data.length-1] == 0x0)
							data[data.length-1] = 0x20;
						nodeItem.mLeafData = data;
						
						String cssStyleData = getCssStyleData();
						if(cssStyleData != null)
							parseCssStyleData(cssStyleData);
					}
					
					// The global TINFO bytes are prepared the same way and parsed once into the
					// sentence map and word counts.
					mGlobalTInfoNode = mWordBook.findNode(TAG_TINFO, RWF_TYPE_DATA_ONLY);
					if(mGlobalTInfoNode != null) {
						SyItem nodeItem = mGlobalTInfoNode.getData();
						byte[] data = mWordBook.getLeafData(nodeItem, mInputStream);
						SyDecrypt.decrypt(mWordBook.mEncMode, data);
						if (data[data.length-1] == 0x0)
							data[data.length-1] = 0x20;
						nodeItem.mLeafData = data;
						
						String tinfoData = getGlobalTInfoData();
						if(tinfoData != null)
							parseTInfoData(tinfoData);
					}
					
					// These two nodes are only located; their children's bytes are read later, per
					// name, by getPictureImage or the leaf loaders.
					mImageNode = mWordBook.findNode(TAG_NDIMG, RWF_TYPE_HEAD_ONLY);
					mWarmupNode = mWordBook.findNode(TAG_WARMUP, RWF_TYPE_HEAD_ONLY);
					
					mFrameTableNode = mWordBook.findNode(TAG_FRMTBL, RWF_TYPE_DATA_ONLY);
					if(mFrameTableNode != null) {
						SyItem nodeItem = mFrameTableNode.getData();
						byte[] data = mWordBook.getLeafData(nodeItem, mInputStream);
						SyDecrypt.decrypt(mWordBook.mEncMode, data);	
						nodeItem.mLeafData = data;
						// Little-endian 32-bit entries
						int nTotalEntries = (Math.max(0, Math.min(nodeItem.mItem, data.length))>>2);
						mFrameTableArray = new int[nTotalEntries];
						for(int k=0; k<nTotalEntries; k++) {
							int nOffset = (k<<2);
							// Masking with 0xFF keeps a negative byte from sign-extending; without
							// it byte 0xFF would become -1 and set every high bit of the result.
							int b0 = data[nOffset] & 0xFF;
							int b1 = data[nOffset+1] & 0xFF;
							int b2 = data[nOffset+2] & 0xFF;
							int b3 = data[nOffset+3] & 0xFF;
							// Bytes 0x01, 0x02, 0x00, 0x00 give 0x00000201, which is 513.
							mFrameTableArray[k] = (b3<<24)|(b2<<16)|(b1<<8)|b0;
						}
					}
				}
			} catch (RenberioException e) {
				e.printStackTrace();
				// Returns before the flag is set, so isSydOpened stays false after a failed header
				// or word book load. The stream is closed, as after a word book that fails to load.
				closeSydFile();
				return false;
			}			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// The opened flag and filename are set only after the header and word book have loaded. A
		// missing file or a RenberioException leaves the flag false.
		if(bRet) {
			// The filename is kept for getBookID and getCorrespondingMP3Filename, which return
			// null once it is cleared.
			mIsSydOpened = true;
			mSydFilename = sydFilename;
		}
		else
			closeSydFile();
		
		return bRet;
	}
	
	/**
	 * Node references, the style map, sentence parts, word counts and the frame table are reset
	 * too, so a book that lacks one of them shows none of the previous book's.
	 */
	public void closeSydFile() {
		// Every reset is unconditional and the stream close is guarded by a null check, so this
		// can run when nothing is open, as openSydFile does on each failure path.
		mIsSydOpened = false;
		mSydFilename = null;
		mWordBook = null;
		mCssStylesNode = mImageNode = mFrameTableNode = mWarmupNode = mGlobalTInfoNode = null;
		mFrameTableArray = null;
		mCssStyleMap.clear();
		mMapOfSentenceParts.clear();
		mGeptWordsOfLevel1 = mGeptWordsOfLevel2 = mGeptWordsOfLevel3 = mGeptWordsOfLevelOther = 0;
		mCeecWordsOfLevel1 = mCeecWordsOfLevel2 = mCeecWordsOfLevel3 = mCeecWordsOfLevel4 = 0;
		mCeecWordsOfLevel5 = mCeecWordsOfLevel6 = mCeecWordsOfLevelOther = 0;
		mToeicWordsOfLevel1 = mToeicWordsOfLevelOther = 0;
		mWfWordsOfLevel1 = mWfWordsOfLevel2 = mWfWordsOfLevel3 = mWfWordsOfLevel4 = mWfWordsOfLevel5 = 0;
		mWfWordsOfLevel6 = mWfWordsOfLevel7 = mWfWordsOfLevel8 = mWfWordsOfLevelOther = 0;
		
		if(mInputStream != null) {
			try {
				// An IOException from close is only printed; the reference is dropped either way,
				// so the next open starts from a fresh stream.
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mInputStream = null;
		}
	}
	
	public String getSydFilename() {
		return mSydFilename;
	}
	
	/**
	 * Takes the text between the last '/' and the last '.', for example "/books/abc.syd" gives
	 * "abc"; with no slash it starts at index 0, and the name is expected to contain a dot after
	 * its last slash.
	 */
	public String getBookID() {
		if(mSydFilename == null)
			return null;
		
		int nDotPos = mSydFilename.lastIndexOf(".");
		int nSlashPos = mSydFilename.lastIndexOf("/");
		return mSydFilename.substring(nSlashPos+1, nDotPos); 
	}
	
	/**
	 * Keeps everything before the last '.' and appends ".mp3", for example "/books/abc.syd" gives
	 * "/books/abc.mp3"; like getBookID it expects a dot in the name.
	 */
	public String getCorrespondingMP3Filename() {
		if(mSydFilename == null)
			return null;
		
		int nDotPos = mSydFilename.lastIndexOf(".");
		return (mSydFilename.substring(0, nDotPos) + ".mp3");
	}
	
	/**
	 * Returns null while no book is open, and also when the open book had no frame table.
	 */
	public int[] getFrameTableArray() {
		if(!mIsSydOpened)
			return null;
		return mFrameTableArray;
	}
	
	/**
	 * Decodes the bytes cached on the styles item in openSydFile; any exception, such as a null
	 * byte array, is printed and null is returned.
	 */
	public String getCssStyleData() {
		if(mCssStylesNode == null)
			return null;
		
		String strCssStyleData = null;
		try {
			SyItem nodeItem = mCssStylesNode.getData();
			strCssStyleData = new String(nodeItem.mLeafData, "UTF-16LE");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return strCssStyleData;
	}
	
	/**
	 * For ".title{color:red}.note{x}" the map gets "title" to "color:red" and "note" to "x"; keys
	 * and values are not trimmed, and a repeated key keeps its last value.
	 */
	private void parseCssStyleData(String cssStyleData) {
		if(cssStyleData == null)
			return;
		
		String symbol_css_dot = ".";
		String symbol_css_lbrace = "{";
		String symbol_css_rbrace = "}";
		int nCrrPos = 0;
		mCssStyleMap.clear();
		
		while(true) {
			// Scanning resumes after each closing brace, so dots inside a parsed body, such as
			// "1.5em", are never taken as the start of a key.
			int nTagPos = cssStyleData.indexOf(symbol_css_dot, nCrrPos);
			if(nTagPos < 0)	//沒有更多標籤, 結束
				break;
			
			//一組描述的key名稱
			nCrrPos = (nTagPos+1);
			int nBraceBeginPos = cssStyleData.indexOf(symbol_css_lbrace, nCrrPos);
			// Covers both a missing '{' (-1) and an empty key where '{' follows the dot directly;
			// nCrrPos is already past the dot, so the loop still moves forward.
			if(nBraceBeginPos <= nCrrPos)
				continue;
			String keyName = cssStyleData.substring(nCrrPos, nBraceBeginPos);
			
			//一組描述內容
			int nBraceEndPos = cssStyleData.indexOf(symbol_css_rbrace, (nBraceBeginPos + 1));
			// With no closing brace the dot is skipped and the search goes on from just after it,
			// so a later dot in the unterminated text can still start a key.
			if(nBraceEndPos <= nBraceBeginPos)
				continue;
			String entry = cssStyleData.substring((nBraceBeginPos+1), nBraceEndPos);
			mCssStyleMap.put(keyName, entry);
			
			//進行下一輪
			nCrrPos = (nBraceEndPos + 1);
		}	
	}
	
	/**
	 * Keys are matched exactly and case-sensitively, without the leading dot; returns null both
	 * when no styles were parsed and when the key is absent.
	 */
	public String getCssStyleEntry(String tagName) {
		if(mCssStyleMap.size() == 0)
			return null;
		return (mCssStyleMap.get(tagName));
	}
	
	/**
	 * Decodes the global TINFO bytes cached at open, with the same null-on-exception behaviour as
	 * getCssStyleData.
	 */
	public String getGlobalTInfoData() {
		if(mGlobalTInfoNode == null)
			return null;
		
		String strGlobalTInfoData = null;
		try {
			SyItem nodeItem = mGlobalTInfoNode.getData();
			strGlobalTInfoData = new String(nodeItem.mLeafData, "UTF-16LE");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return strGlobalTInfoData;
	}

	/**
	 * Walks the text from one '<' to the next, handling a <sentences> block and a <statistics>
	 * block and skipping any other tag past its next '>'; each step moves nCrrPos forward, so the
	 * loop ends once no '<' is left.
	 */
	public void parseTInfoData(String tinfoData) {
		if(tinfoData == null)
			return;
		
		String symbol_lt = "<";
		String symbol_gt = ">";
		String symbol_tag_sentences = "<sentences>";
		String symbol_tag_sentences_end = "</sentences>";	
		String symbol_tag_statistics = "<statistics>";
		String symbol_tag_statistics_end = "</statistics>";
		int nCrrPos = 0;
		
		while(true) { //Main loop
			int nTagPos = tinfoData.indexOf(symbol_lt, nCrrPos);
			if(nTagPos < 0)
				break;
			
			if(tinfoData.startsWith(symbol_tag_sentences, nTagPos)) {//<sentences>
				nCrrPos = (nTagPos + symbol_tag_sentences.length());
				int nNextPos = tinfoData.indexOf(symbol_tag_sentences_end, nCrrPos);
				// When the closing tag is missing, nCrrPos is already past the opening tag, so the
				// continue below still moves the scan forward.
				if(nNextPos > 0) {
					// Each complete <sentences> block replaces the map, so only the last such
					// block in the text survives.
					mMapOfSentenceParts.clear(); //Clear first every time
					
					String sentenceText = tinfoData.substring(nCrrPos, nNextPos);
					if(sentenceText != null && sentenceText.length() > 0) {
						// Items are separated by '#' and fields by ';': "1;ab#2;cd" gives 1 to
						// "ab" and 2 to "cd", and any third field is ignored.
						String[] sentencesArray = sentenceText.trim().split("#");
						for(int k=0; k<sentencesArray.length; k++) {
							String eachItem = sentencesArray[k].trim();
							if(eachItem.length() == 0)
								continue;
							
							String[] itemParts = eachItem.split(";");
							if(itemParts == null || itemParts.length < 2)
								continue;
							
							try {
								// The index field is not trimmed on its own, so an item such as "1
								// ;ab" fails to parse and is printed and skipped; a repeated index
								// keeps its last value.
								int sentIndex = Integer.parseInt(itemParts[0]);
								mMapOfSentenceParts.put(sentIndex, itemParts[1]);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								continue;
							}
						}
					}
					
					nCrrPos = (nNextPos + symbol_tag_sentences_end.length());
				}
				continue;
			}
			else if(tinfoData.startsWith(symbol_tag_statistics, nTagPos)) {//<statistics>
				nCrrPos = (nTagPos + symbol_tag_statistics.length());
				int nNextPos = tinfoData.indexOf(symbol_tag_statistics_end, nCrrPos);
				// Each standard's block is looked up from just past <statistics>, and each level
				// tag counts only if it starts before that block's closing tag.
				if(nNextPos > 0) {
					String symbol_tag_gept = "<GEPT>";
					String symbol_tag_gept_end = "</GEPT>";
					String symbol_tag_ceec = "<CEEC>";
					String symbol_tag_ceec_end = "</CEEC>";
					String symbol_tag_toeic = "<TOEIC>";
					String symbol_tag_toeic_end = "</TOEIC>";
					String symbol_tag_wf = "<WF>";
					String symbol_tag_wf_end = "</WF>";
					
					String symbol_tag_level1 = "<level1>";
					String symbol_tag_level2 = "<level2>";
					String symbol_tag_level3 = "<level3>";
					String symbol_tag_level4 = "<level4>";
					String symbol_tag_level5 = "<level5>";
					String symbol_tag_level6 = "<level6>";
					String symbol_tag_level7 = "<level7>";
					String symbol_tag_level8 = "<level8>";
					String symbol_tag_others = "<others>";
					
					//Parse GEPT
					int nGeptBegin = tinfoData.indexOf(symbol_tag_gept, nCrrPos);
					if(nGeptBegin > 0) {
						nGeptBegin += symbol_tag_gept.length();
						int nGeptEnd = tinfoData.indexOf(symbol_tag_gept_end, nGeptBegin);
						if(nGeptEnd > 0) {
							//1.1
							int nLevelPos = tinfoData.indexOf(symbol_tag_level1, nGeptBegin);
							if(nLevelPos > 0 && nLevelPos < nGeptEnd) {
								nLevelPos += symbol_tag_level1.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								// The digit loop stops at the first non-digit, at the latest at
								// the '<' of the block's closing tag, which lies after the level
								// tag, so charAt stays inside the text.
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mGeptWordsOfLevel1 = nNumber;
							}

							//1.2
							nLevelPos = tinfoData.indexOf(symbol_tag_level2, nGeptBegin);
							if(nLevelPos > 0 && nLevelPos < nGeptEnd) {
								nLevelPos = (nLevelPos + symbol_tag_level2.length());
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mGeptWordsOfLevel2 = nNumber;
							}
							
							//1.3
							nLevelPos = tinfoData.indexOf(symbol_tag_level3, nGeptBegin);
							if(nLevelPos > 0 && nLevelPos < nGeptEnd) {
								nLevelPos += symbol_tag_level3.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mGeptWordsOfLevel3 = nNumber;
							}
							
							//1.others
							nLevelPos = tinfoData.indexOf(symbol_tag_others, nGeptBegin);
							if(nLevelPos > 0 && nLevelPos < nGeptEnd) {
								nLevelPos += symbol_tag_others.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mGeptWordsOfLevelOther = nNumber;
							}
						}
					}
					
					//Parse CEEC
					int nCeecBegin = tinfoData.indexOf(symbol_tag_ceec, nCrrPos);
					if(nCeecBegin > 0) {
						nCeecBegin += symbol_tag_ceec.length();
						int nCeecEnd = tinfoData.indexOf(symbol_tag_ceec_end, nCeecBegin);
						if(nCeecEnd > 0) {
							//2.1
							int nLevelPos = tinfoData.indexOf(symbol_tag_level1, nCeecBegin);
							if(nLevelPos > 0 && nLevelPos < nCeecEnd) {
								nLevelPos += symbol_tag_level1.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mCeecWordsOfLevel1 = nNumber;
							}
							
							//2.2
							nLevelPos = tinfoData.indexOf(symbol_tag_level2, nCeecBegin);
							if(nLevelPos > 0 && nLevelPos < nCeecEnd) {
								nLevelPos += symbol_tag_level2.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mCeecWordsOfLevel2 = nNumber;
							}
							
							//2.3
							nLevelPos = tinfoData.indexOf(symbol_tag_level3, nCeecBegin);
							if(nLevelPos > 0 && nLevelPos < nCeecEnd) {
								nLevelPos += symbol_tag_level3.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mCeecWordsOfLevel3 = nNumber;
							}
							
							//2.4
							nLevelPos = tinfoData.indexOf(symbol_tag_level4, nCeecBegin);
							if(nLevelPos > 0 && nLevelPos < nCeecEnd) {
								nLevelPos += symbol_tag_level4.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mCeecWordsOfLevel4 = nNumber;
							}
							
							//2.5
							nLevelPos = tinfoData.indexOf(symbol_tag_level5, nCeecBegin);
							if(nLevelPos > 0 && nLevelPos < nCeecEnd) {
								nLevelPos += symbol_tag_level5.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mCeecWordsOfLevel5 = nNumber;
							}
							
							//2.6
							nLevelPos = tinfoData.indexOf(symbol_tag_level6, nCeecBegin);
							if(nLevelPos > 0 && nLevelPos < nCeecEnd) {
								nLevelPos += symbol_tag_level6.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mCeecWordsOfLevel6 = nNumber;
							}
							
							//2.others
							nLevelPos = tinfoData.indexOf(symbol_tag_others, nCeecBegin);
							if(nLevelPos > 0 && nLevelPos < nCeecEnd) {
								nLevelPos += symbol_tag_others.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mCeecWordsOfLevelOther = nNumber;
							}
						}
					}
					
					//Parse TOEIC
					int nToeicBegin = tinfoData.indexOf(symbol_tag_toeic, nCrrPos);
					if(nToeicBegin > 0) {
						nToeicBegin += symbol_tag_toeic.length();
						int nToeicEnd = tinfoData.indexOf(symbol_tag_toeic_end, nToeicBegin);
						if(nToeicEnd > 0) {
							//3.1
							int nLevelPos = tinfoData.indexOf(symbol_tag_level1, nToeicBegin);
							if(nLevelPos > 0 && nLevelPos < nToeicEnd) {
								nLevelPos += symbol_tag_level1.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mToeicWordsOfLevel1 = nNumber;
							}
							
							//3.others
							nLevelPos = tinfoData.indexOf(symbol_tag_others, nToeicBegin);
							if(nLevelPos > 0 && nLevelPos < nToeicEnd) {
								nLevelPos += symbol_tag_others.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mToeicWordsOfLevelOther = nNumber;
							}
						}
					}
					
					//Parse WF
					int nWfBegin = tinfoData.indexOf(symbol_tag_wf, nCrrPos);
					if(nWfBegin > 0) {
						nWfBegin += symbol_tag_wf.length();
						int nWfEnd = tinfoData.indexOf(symbol_tag_wf_end, nWfBegin);
						if(nWfEnd > 0) {
							//4.1
							int nLevelPos = tinfoData.indexOf(symbol_tag_level1, nWfBegin);
							if(nLevelPos > 0 && nLevelPos < nWfEnd) {
								nLevelPos += symbol_tag_level1.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mWfWordsOfLevel1 = nNumber;
							}
							
							//4.2
							nLevelPos = tinfoData.indexOf(symbol_tag_level2, nWfBegin);
							if(nLevelPos > 0 && nLevelPos < nWfEnd) {
								nLevelPos += symbol_tag_level2.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mWfWordsOfLevel2 = nNumber;
							}
							
							//4.3
							nLevelPos = tinfoData.indexOf(symbol_tag_level3, nWfBegin);
							if(nLevelPos > 0 && nLevelPos < nWfEnd) {
								nLevelPos += symbol_tag_level3.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mWfWordsOfLevel3 = nNumber;
							}
							
							//4.4
							nLevelPos = tinfoData.indexOf(symbol_tag_level4, nWfBegin);
							if(nLevelPos > 0 && nLevelPos < nWfEnd) {
								nLevelPos += symbol_tag_level4.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mWfWordsOfLevel4 = nNumber;
							}
							
							//4.5
							nLevelPos = tinfoData.indexOf(symbol_tag_level5, nWfBegin);
							if(nLevelPos > 0 && nLevelPos < nWfEnd) {
								nLevelPos += symbol_tag_level5.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mWfWordsOfLevel5 = nNumber;
							}
							
							//4.6
							nLevelPos = tinfoData.indexOf(symbol_tag_level6, nWfBegin);
							if(nLevelPos > 0 && nLevelPos < nWfEnd) {
								nLevelPos += symbol_tag_level6.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mWfWordsOfLevel6 = nNumber;
							}
							
							//4.7
							nLevelPos = tinfoData.indexOf(symbol_tag_level7, nWfBegin);
							if(nLevelPos > 0 && nLevelPos < nWfEnd) {
								nLevelPos += symbol_tag_level7.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mWfWordsOfLevel7 = nNumber;
							}
							
							//4.8
							nLevelPos = tinfoData.indexOf(symbol_tag_level8, nWfBegin);
							if(nLevelPos > 0 && nLevelPos < nWfEnd) {
								nLevelPos += symbol_tag_level8.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mWfWordsOfLevel8 = nNumber;
							}
							
							//4.others
							nLevelPos = tinfoData.indexOf(symbol_tag_others, nWfBegin);
							if(nLevelPos > 0 && nLevelPos < nWfEnd) {
								nLevelPos += symbol_tag_others.length();
								char crrChar = tinfoData.charAt(nLevelPos);
								int nNumber = 0;
								while (crrChar>='0' && crrChar<='9') {
									nNumber = nNumber*10 + crrChar - 48;
									nLevelPos += 1;
									crrChar = tinfoData.charAt(nLevelPos);
								}
								mWfWordsOfLevelOther = nNumber;
							}
						}
					}
					
					// Moves the scan past </statistics>; without the closing tag only the opening
					// tag is skipped and none of the counts change.
					nCrrPos = (nNextPos + symbol_tag_statistics_end.length());
				}
				continue;
			}
			
			//Parse other tags...
			nCrrPos++;
			int nNextPos = tinfoData.indexOf(symbol_gt, nTagPos);
			if(nNextPos > 0)
				nCrrPos = (nNextPos + symbol_gt.length());
		}//while--->Main loop
	}
	
	/**
	 * Returns null for a negative index, for an empty map and for an index with no entry.
	 */
	public String getSentenceParts(int sentenceIndex) {
		if(sentenceIndex < 0 || mMapOfSentenceParts.size() == 0)
			return null;
		return (mMapOfSentenceParts.get(sentenceIndex));
	}
	
	/**
	 * These getters return what the last parsed <statistics> block set, or 0 after closeSydFile or
	 * when the matching tag was absent.
	 */
	public int getGeptWordsOfLevel1() {
		return mGeptWordsOfLevel1;
	}
	
	public int getGeptWordsOfLevel2() {
		return mGeptWordsOfLevel2;
	}
	
	public int getGeptWordsOfLevel3() {
		return mGeptWordsOfLevel3;
	}
	
	public int getGeptWordsOfLevelOther() {
		return mGeptWordsOfLevelOther;
	}
	
	public int getCeecWordsOfLevel1() {
		return mCeecWordsOfLevel1;
	}
	
	public int getCeecWordsOfLevel2() {
		return mCeecWordsOfLevel2;
	}
	
	public int getCeecWordsOfLevel3() {
		return mCeecWordsOfLevel3;
	}
	
	public int getCeecWordsOfLevel4() {
		return mCeecWordsOfLevel4;
	}
	
	public int getCeecWordsOfLevel5() {
		return mCeecWordsOfLevel5;
	}
	
	public int getCeecWordsOfLevel6() {
		return mCeecWordsOfLevel6;
	}
	
	public int getCeecWordsOfLevelOther() {
		return mCeecWordsOfLevelOther;
	}
	
	public int getToeicWordsOfLevel1() {
		return mToeicWordsOfLevel1;
	}

	public int getToeicWordsOfLevelOther() {
		return mToeicWordsOfLevelOther;
	}
	
	public int getWfWordsOfLevel1() {
		return mWfWordsOfLevel1;
	}
	
	public int getWfWordsOfLevel2() {
		return mWfWordsOfLevel2;
	}
	
	public int getWfWordsOfLevel3() {
		return mWfWordsOfLevel3;
	}
	
	public int getWfWordsOfLevel4() {
		return mWfWordsOfLevel4;
	}
	
	public int getWfWordsOfLevel5() {
		return mWfWordsOfLevel5;
	}	
	
	public int getWfWordsOfLevel6() {
		return mWfWordsOfLevel6;
	}	
	
	public int getWfWordsOfLevel7() {
		return mWfWordsOfLevel7;
	}	
	
	public int getWfWordsOfLevel8() {
		return mWfWordsOfLevel8;
	}	
	
	public int getWfWordsOfLevelOther() {
		return mWfWordsOfLevelOther;
	}	
	
	/**
	 * The picture count is the mItem value of the image node's item, and 0 when the book has no
	 * image node.
	 */
	public int getPictureCount() {
		if(mImageNode == null)
			return 0;
		SyItem imageNodeItem = mImageNode.getData();
		if(imageNodeItem == null)
			return 0;
		return imageNodeItem.mItem;
	}	
	
	public Bitmap getPictureImage(String pictureName) {
		if(mImageNode == null)
			return null;
		
		Bitmap bmpImage = null;
		// Looks up the named picture under the image node only.
		SyTreeNode<SyItem> imageLeafNode = mWordBook.findNode(mImageNode, pictureName, RWF_TYPE_DATA_ONLY);
		if(imageLeafNode != null) {
			SyItem nodeItem = imageLeafNode.getData();
			byte[] data = null;
			// Bytes are read and decrypted on every call and never stored on the item, so each
			// picture costs a fresh read.
			if(nodeItem.mLeafData == null)
				data = mWordBook.getLeafData(nodeItem, mInputStream);
			
			if(data != null) {
				SyDecrypt.decrypt(mWordBook.mEncMode, data);				
				// The decode length is mSize clamped to the bytes read, for example mSize 5000
				// with 4096 bytes decodes 4096; BitmapFactory returns null for bytes it cannot
				// decode.
				bmpImage = BitmapFactory.decodeByteArray(data, 0, Math.max(0, Math.min(nodeItem.mSize, data.length)));
			}
		}
		
		return bmpImage;
	}
	
	/**
	 * Lists the IDs of the warm-up node's leaf children in tree order, skipping folder children;
	 * returns null rather than an empty list when no book is open, there is no warm-up node, or it
	 * has no leaves.
	 */
	public ArrayList<String> getArrayOfWarmupNames() {
		ArrayList<String> arrayOfWarmups = null;
		if(mIsSydOpened) {
			if(mWarmupNode != null) {
				arrayOfWarmups = new ArrayList<String>();
		    	ArrayList<SyTreeNode<SyItem>> children = mWarmupNode.getChildren();
		    	for(SyTreeNode<SyItem> eachNode : children) {
		    		SyItem nodeItem = eachNode.getData();
		    		if(!SyItem.isNode(nodeItem)) {
		    			arrayOfWarmups.add(nodeItem.mID);
		    		}
		    	}
		    	
		    	if(arrayOfWarmups.size() == 0)
		    		arrayOfWarmups = null;
			}
		}
		return arrayOfWarmups;
	}
	
	/**
	 * Returns the first leaf child whose ID equals the name case-insensitively; folder children
	 * are never matched.
	 */
	public SyTreeNode<SyItem> findWarmupLeaf(String warmupName) {
		if(!mIsSydOpened)
			return null;
		
		if(mWarmupNode != null) {
    		ArrayList<SyTreeNode<SyItem>> children = mWarmupNode.getChildren();
        	for(SyTreeNode<SyItem> eachNode : children) {
        		SyItem nodeItem = eachNode.getData();
        		if(SyItem.isNode(nodeItem))
        			continue;
        		
        		if(nodeItem.mID.compareToIgnoreCase(warmupName) == 0) {
        			return eachNode;
        		}
    		}
		}
    	return null;
	}
	
	/**
	 * Includes both folder and leaf children of the root, in tree order, except the five special
	 * tags; returns null rather than an empty list.
	 */
	public ArrayList<String> getArrayOfChapterNames() {
		ArrayList<String> arrayOfChapters = null;
		if(mIsSydOpened) {
			SyTreeNode<SyItem> rootNode = mWordBook.getRootNode();
			if(rootNode != null) {
				arrayOfChapters = new ArrayList<String>();
		    	ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
		    	for(SyTreeNode<SyItem> eachNode : children) {
		    		SyItem nodeItem = eachNode.getData();
		    		if(nodeItem.mID.compareToIgnoreCase(TAG_STYLES) == 0)
		    			continue;
		    		if(nodeItem.mID.compareToIgnoreCase(TAG_FRMTBL) == 0)
		    			continue;
		    		if(nodeItem.mID.compareToIgnoreCase(TAG_NDIMG) == 0)
		    			continue;
		    		if(nodeItem.mID.compareToIgnoreCase(TAG_WARMUP) == 0)
		    			continue;
		    		if(nodeItem.mID.compareToIgnoreCase(TAG_TINFO) == 0)
		    			continue;
		    		
		    		arrayOfChapters.add(nodeItem.mID);
		    	}
		    	
		    	if(arrayOfChapters.size() == 0)
		    		arrayOfChapters = null;
			}
		}
		return arrayOfChapters;
	}
	
	/**
	 * Same filter and order as getArrayOfChapterNames, with isFolder telling whether each entry
	 * has children of its own.
	 */
	public ArrayList<ChapterHolder> getArrayOfChapterHolders() {
		if(!mIsSydOpened)
			return null;
		
		ArrayList<ChapterHolder> arrayOfChapters = null;
		SyTreeNode<SyItem> rootNode = mWordBook.getRootNode();
		if(rootNode != null) {
			arrayOfChapters = new ArrayList<ChapterHolder>();
	    	ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
	    	for(SyTreeNode<SyItem> eachNode : children) {
	    		SyItem nodeItem = eachNode.getData();
	    		if(nodeItem.mID.compareToIgnoreCase(TAG_STYLES) == 0)
	    			continue;
	    		if(nodeItem.mID.compareToIgnoreCase(TAG_FRMTBL) == 0)
	    			continue;
	    		if(nodeItem.mID.compareToIgnoreCase(TAG_NDIMG) == 0)
	    			continue;
	    		if(nodeItem.mID.compareToIgnoreCase(TAG_WARMUP) == 0)
	    			continue;
	    		if(nodeItem.mID.compareToIgnoreCase(TAG_TINFO) == 0)
	    			continue;
	    		
	    		ChapterHolder aChapterHolder = new ChapterHolder();
	    		aChapterHolder.chapterName = nodeItem.mID;
	    		aChapterHolder.isFolder = SyItem.isNode(nodeItem);	    		
	    		arrayOfChapters.add(aChapterHolder);
	    	}
	    	
	    	if(arrayOfChapters.size() == 0)
	    		arrayOfChapters = null;
		}
		return arrayOfChapters;
	}
	
	/**
	 * Resolves the chapter by index, then reads, if needed, and decodes that chapter's own TINFO
	 * leaf; null when any step finds nothing.
	 */
	public String getChapterInfoData(int chapterIndex) {
		if(!mIsSydOpened)
			return null;
		
		String infoData = null;
		SyTreeNode<SyItem> chapterNode = findChapterNodeWithIndex(chapterIndex);
		if(chapterNode != null) {
			SyTreeNode<SyItem> tInfo = findChildLeaf(TAG_TINFO, chapterNode);
			if(tInfo != null && loadLeafData(tInfo)) {			
				byte[] leafData = getLeafData(tInfo);
				try {
					infoData = new String(leafData, "UTF-16LE"); //預防編碼異常
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		
		return infoData;
	}
	
	/**
	 * Folder children are skipped, so a folder with the same name as the leaf is never returned;
	 * the first matching leaf wins.
	 */
	public SyTreeNode<SyItem> findChildLeaf(String leafName, SyTreeNode<SyItem> parentNode) {	
		if(!mIsSydOpened)
			return null;
		
		if(parentNode != null) {
    		ArrayList<SyTreeNode<SyItem>> children = parentNode.getChildren();
        	for(SyTreeNode<SyItem> eachNode : children) {
        		SyItem nodeItem = eachNode.getData();
        		if(SyItem.isNode(nodeItem))
        			continue;
        		
        		if(nodeItem.mID.compareToIgnoreCase(leafName) == 0) {
        			return eachNode;
        		}
    		}
		}
    	return null;
	}
	
	/**
	 * Matches folder children of the root only, case-insensitively; the special tags are not
	 * filtered out here.
	 */
	public SyTreeNode<SyItem> findChapterNode(String chapterName) {
		if(!mIsSydOpened)
			return null;
		
		SyTreeNode<SyItem> rootNode = mWordBook.getRootNode();
		if(rootNode != null) {
    		ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
        	for(SyTreeNode<SyItem> eachNode : children) {
        		SyItem nodeItem = eachNode.getData();
        		if(SyItem.isNode(nodeItem)) {
        			if(nodeItem.mID.compareToIgnoreCase(chapterName) == 0)
        				return eachNode;
        		}
    		}
		}
    	return null;
	}
	
	/**
	 * The leaf counterpart of findChapterNode: only leaf children of the root are compared.
	 */
	public SyTreeNode<SyItem> findChapterLeaf(String chapterName) {
		if(!mIsSydOpened)
			return null;
		
		SyTreeNode<SyItem> rootNode = mWordBook.getRootNode();
		if(rootNode != null) {
    		ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
        	for(SyTreeNode<SyItem> eachNode : children) {
        		SyItem nodeItem = eachNode.getData();
        		if(SyItem.isNode(nodeItem)) //Not leaf
        			continue;
        		
        		if(nodeItem.mID.compareToIgnoreCase(chapterName) == 0) {
        			return eachNode;
        		}
    		}
		}
    	return null;
	}
	
	/**
	 * Counts only folder children that are not NDIMG, WARMUP or TINFO: for root children [x
	 * (leaf), A (folder), NDIMG (folder), B (folder)], index 1 returns B.
	 */
	public SyTreeNode<SyItem> findChapterNodeWithIndex(int nChapterIndex) {
		if(!mIsSydOpened)
			return null;
		
		SyTreeNode<SyItem> rootNode = mWordBook.getRootNode();
		if(rootNode != null) {
    		ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
    		int count = 0;
        	for(SyTreeNode<SyItem> eachNode : children) {
        		SyItem nodeItem = eachNode.getData();
        		if(!SyItem.isNode(nodeItem)) //Must be node
        			continue;
        		if(nodeItem.mID.compareToIgnoreCase(TAG_NDIMG) == 0) //Skip image node
	    			continue;
        		if(nodeItem.mID.compareToIgnoreCase(TAG_WARMUP) == 0)
		    		continue;
	    		if(nodeItem.mID.compareToIgnoreCase(TAG_TINFO) == 0)
	    			continue;
	    		
        		if(count == nChapterIndex)
        			return eachNode;	
				count++;
    		}
		}
    	return null;
	}
	
	/**
	 * Uses the same filter and counting as findChapterNodeWithIndex, so for the example there
	 * getChapterIndex("B") returns 1 and the two calls round-trip; returns -1 when not open or not
	 * found.
	 */
	public int getChapterIndex(String chapterName) {
		if(!mIsSydOpened)
			return -1;
		
		SyTreeNode<SyItem> rootNode = mWordBook.getRootNode();
		if(rootNode != null) {
    		ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
    		int index = 0;
        	for(SyTreeNode<SyItem> eachNode : children) {
        		SyItem nodeItem = eachNode.getData();
        		if(SyItem.isNode(nodeItem)) {
        			if(nodeItem.mID.compareToIgnoreCase(TAG_NDIMG) == 0) //Skip image node
		    			continue;
	        		if(nodeItem.mID.compareToIgnoreCase(TAG_WARMUP) == 0)
			    		continue;
		    		if(nodeItem.mID.compareToIgnoreCase(TAG_TINFO) == 0)
		    			continue;
        			
	        		if(nodeItem.mID.compareToIgnoreCase(chapterName) == 0) {
        				return index;
	        		}
        			index++;
        		}
    		}
		}
    	return -1;
	}

	/**
	 * Reads and caches the bytes of every leaf at any depth under the chapter.
	 */
	public boolean loadChapterData(SyTreeNode<SyItem> chapterNode) {
		if(!mIsSydOpened || chapterNode == null)
			return false;
		
		return (loadAllDataUnderNode(chapterNode));
	}

	/**
	 * Recurses into folder children and loads each leaf; it returns true for any non-null node,
	 * whatever the individual leaf loads returned.
	 */
	public boolean loadAllDataUnderNode(SyTreeNode<SyItem> genericNode) {
		if(genericNode == null)
			return false;
		
		//Enumerate all children nodes
    	ArrayList<SyTreeNode<SyItem>> children = genericNode.getChildren();
    	for(SyTreeNode<SyItem> eachNode : children) {
    		SyItem nodeItem = eachNode.getData();
    		if(SyItem.isNode(nodeItem)) 
    			loadAllDataUnderNode(eachNode);
    		else
    			loadLeafData(eachNode);
    	}
    	
    	return true;
	}
	
	/**
	 * Returns false for null or a folder node and true for any leaf; bytes already cached are
	 * kept, so repeated calls read the file only once until the data is freed.
	 */
	public boolean loadLeafData(SyTreeNode<SyItem> leafNode) {
		if(leafNode == null)
			return false;
		
		SyItem nodeItem = leafNode.getData();
		if(SyItem.isNode(nodeItem))
			return false;
		
		if(nodeItem.mLeafData == null) {
			byte[] data = mWordBook.getLeafData(nodeItem, mInputStream);
			SyDecrypt.decrypt(mWordBook.mEncMode, data);	
			nodeItem.mLeafData = data;
		}
		
		return true;
	}
	
	/**
	 * Returns only bytes already cached by loadLeafData and never reads the file; null for a
	 * folder or a leaf not yet loaded.
	 */
	public byte[] getLeafData(SyTreeNode<SyItem> leafNode) {
		if(leafNode == null)
			return null;
		
		byte[] data = null;
		SyItem nodeItem = leafNode.getData();
		if(!SyItem.isNode(nodeItem))
			data = nodeItem.mLeafData;
		
		return data;
	}
	
	/**
	 * Drops the cached bytes of every leaf under the chapter, so the next loadLeafData reads and
	 * decrypts them again.
	 */
	public boolean freeChapterData(SyTreeNode<SyItem> chapterNode) {
		if(!mIsSydOpened || chapterNode == null)
			return false;
		
		return (freeAllDataUnderNode(chapterNode));
	}
	
	/**
	 * The recursion mirrors loadAllDataUnderNode, clearing each leaf's mLeafData instead of
	 * filling it.
	 */
	public boolean freeAllDataUnderNode(SyTreeNode<SyItem> genericNode) {
		if(genericNode == null)
			return false;
		
		//Enumerate all children nodes
    	ArrayList<SyTreeNode<SyItem>> children = genericNode.getChildren();
    	for(SyTreeNode<SyItem> eachNode : children) {
    		SyItem nodeItem = eachNode.getData();
    		if(SyItem.isNode(nodeItem)) 
    			freeAllDataUnderNode(eachNode);
    		else {
    			nodeItem.mLeafData = null;
    		}
    	}
    	
    	return true;	
	}
	
	/**
	 * Same recursive load as loadChapterData, applied to a topic node.
	 */
	public boolean loadTopicData(SyTreeNode<SyItem> topicNode) {
		if(!mIsSydOpened || topicNode == null)
			return false;
		
		return (loadAllDataUnderNode(topicNode));
	}
	
	/**
	 * Decodes a leaf's bytes as UTF-16LE, reading them first when they are not cached; null when
	 * not open, for a null or folder node, or on a decoding error.
	 */
	public String getTopicData(SyTreeNode<SyItem> topicNode) {
		if(!mIsSydOpened)
			return null;
		
		String topicData = null;
		if(topicNode != null) {
			SyItem topicItem = topicNode.getData();			
			if(!SyItem.isNode(topicItem)) { //Must be leaf
				// Short-circuit order means loadLeafData runs only when nothing is cached yet.
				if(topicItem.mLeafData != null || loadLeafData(topicNode)) {
					try {
						topicData = new String(topicItem.mLeafData, "UTF-16LE");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return topicData;
	}
	
	/**
	 * Lists the IDs of the chapter's leaf children except TINFO, in tree order; returns null
	 * rather than an empty list.
	 */
	public ArrayList<String> getArrayOfStudyGoals(SyTreeNode<SyItem> chapterNode) {
		ArrayList<String> arrayOfStudyGoals = null;
		if(mIsSydOpened) {
			if(chapterNode != null) {
				arrayOfStudyGoals = new ArrayList<String>();
		    	ArrayList<SyTreeNode<SyItem>> children = chapterNode.getChildren();
		    	for(SyTreeNode<SyItem> eachNode : children) {
		    		SyItem nodeItem = eachNode.getData();
		    		if(SyItem.isNode(nodeItem))
		    			continue; //Skip node
		    		
		    		if(nodeItem.mID.compareToIgnoreCase(TAG_TINFO) == 0)
		    			continue; //Skip TINFO
		    		
		    		arrayOfStudyGoals.add(nodeItem.mID);
		    	}
		    	
		    	if(arrayOfStudyGoals.size() == 0)
		    		arrayOfStudyGoals = null;	
			}
		}
		return arrayOfStudyGoals;
	}
	
	/**
	 * Unlike getArrayOfStudyGoals this does not skip TINFO, so passing "TINFO" returns that
	 * chapter's info leaf; the comparison ignores case.
	 */
	public SyTreeNode<SyItem> findStudyGoal(String goalName, SyTreeNode<SyItem> chapterNode) {		
		if(!mIsSydOpened)
			return null;
		
		if(chapterNode != null) {
    		ArrayList<SyTreeNode<SyItem>> children = chapterNode.getChildren();
        	for(SyTreeNode<SyItem> eachNode : children) {
        		SyItem nodeItem = eachNode.getData();
        		if(SyItem.isNode(nodeItem))
        			continue; //Skip node
        		
        		if(nodeItem.mID.compareToIgnoreCase(goalName) == 0) {
        			return eachNode;
        		}
    		}
		}
    	return null;
	}

}
