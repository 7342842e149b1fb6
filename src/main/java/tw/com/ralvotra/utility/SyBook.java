/*
 * Loads a tree of SyItem entries from a table at an offset in a book file, then serves image
 * leaves from that file by id. load calls buildTree, which reads entries in file order and hangs
 * each one under the folder on top of a stack; a folder leaves the stack once its declared
 * children have all been placed. getData in mode 2 finds the image folder (NDIMG, else NDPIC) and
 * caches it in mImgRoot. It then reads the leaf's bytes at mPosition for mSize bytes, decrypts
 * them for encoding modes 1 and 2, and turns DIB data into BMP. Mode 3 counts the leaves in that
 * folder. Subclasses create the entries through newItem, and T is cast to SyItem throughout; load
 * must run before getData.
 */
package tw.com.ralvotra.utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

public abstract class SyBook<T> extends RenberioData {
	
	/**
	 * These are bit flags combined in findway: FIND_NODE compares folders, FIND_LEAF compares
	 * leaves, and FIND_ALL descends into child folders.
	 */
	static final int FIND_NODE=1;
	static final int FIND_LEAF=2;
	static final int FIND_ALL=4;
	
	/**
	 * Build types handed to SyItemInputStream.readSyItem; the file table is read with
	 * BT_HEAD_ONLY.
	 */
	static final int BT_ALL=256;
	static final int BT_HEAD_ONLY=512;
	static final int BT_DATA_INCLUDE=1024;
	static final int BT_DATA_EXCLUDE=2048;
	
	/**
	 * Ids of the folder that holds images, tried in this order by getData.
	 */
	static final String T_NODE_IMG="NDIMG";
	static final String T_NODE_PIC="NDPIC";	

	/**
	 * Set by load(String, ...) and used by getLeafData(SyItem) to reopen the file for each read.
	 */
	private String mBookFileName;
	private SyTreeNode<T> mRoot;
	
	/**
	 * Reads mSize bytes at mPosition from the caller's stream and leaves the stream open. It
	 * returns null for a null item or one whose mLeafData is already set; on IOException the trace
	 * is printed and the allocated buffer is returned as it stands.
	 */
	final byte[] getLeafData(SyItem item, SyInputStream is) {
		byte[] data=null;
		if (item!=null && item.mLeafData == null) {
			try {
				data=new byte[item.mSize];
				is.seek(item.mPosition);
				is.read(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
		
	}

	/**
	 * Same read as above, but each call opens its own SyInputStream on mBookFileName and closes it
	 * in finally.
	 */
	final byte[] getLeafData(SyItem item) {
		byte[] data=null;
		if (item!=null && item.mLeafData == null) {
			try {
				data=new byte[item.mSize];
				SyInputStream is;
				is = new SyInputStream(mBookFileName);
				try {
					is.seek(item.mPosition);
					is.read(data);
				} finally {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
		
	}
	
	/**
	 * Caches the image folder found by getData; load resets it because a new tree makes the old
	 * node stale.
	 */
	SyTreeNode<T> mImgRoot=null;
	
	//////////////////////
	//從root node取得各種資料
	public final SyTreeNode<T> getRootNode() {
		return mRoot;
	}
	
	public final SyTreeNode<T> findNode(String id, int findway) {
		return findNode(mRoot, id, findway);
	}
	
	/**
	 * Searches root's children in order without comparing root itself. A child's mID is compared
	 * only if its kind is enabled in findway, and with FIND_ALL each folder's subtree is searched
	 * right after the folder, so the first pre-order match wins. FIND_NODE|FIND_ALL finds a folder
	 * at any depth; FIND_LEAF alone finds only direct leaves.
	 */
	public final SyTreeNode<T> findNode(SyTreeNode<T> root, String id, int findway) {
		if (root != null) {
			ArrayList<SyTreeNode<T>> child=root.getChildren();
			boolean bIsNode;
			for (SyTreeNode<T> node:child) {
				T item=node.getData();
				bIsNode=SyItem.isNode((SyItem)item);
				if ((((findway&FIND_NODE)!=0)&& bIsNode)
				  ||(((findway&FIND_LEAF)!=0)&&!bIsNode)) {
					if (((SyItem)item).mID.compareTo(id)==0) return node;
				}
				if (((findway&FIND_ALL)!=0)&&bIsNode) {	//force find in child folder
					SyTreeNode<T> nodeOfTarget=findNode(node, id, findway);
					if (nodeOfTarget!=null) return nodeOfTarget;	//found
				}
			}
		}
		return null;
		
	}
	////////////////////
	private final void pushStack(Stack<SyTreeNode<T>> stack, SyTreeNode<T> node) {
		SyItem item=(SyItem) node.getData();
		item.mItemCount=item.mItem;
		stack.push(node);
	}

	/**
	 * Runs after a child has been placed. It decrements the top folder's countdown and, at zero,
	 * pops that folder and repeats, since a finished folder is itself one finished child of its
	 * parent. Folder A (mItem 1) holds folder B (mItem 1), which holds leaf x: after x, B pops and
	 * then A pops. An empty stack ends the cascade through EmptyStackException.
	 */
	private final void checkStackAndPop(Stack<SyTreeNode<T>> stack) {
		try{
			SyTreeNode<T> treeNode=stack.peek();
			if (treeNode==null) return;
			SyItem item=(SyItem) treeNode.getData();
			item.mItemCount--;
			if (item.mItemCount==0) {
				stack.pop();
				checkStackAndPop(stack);
			}
		}catch (EmptyStackException e) {}
	}
	////////////////////
	public SyBook(int encMode) {
		super(encMode);
	}

	/**
	 * Mode 1 with id "ARTICLE" throws, and mode 2 returns an image read from the caller's stream.
	 * Mode 3 and every other mode return null here.
	 */
	@Override
	public SyItem getData(String id, int mode, SyInputStream is) throws RenberioException {
		if (1==mode && id.compareTo("ARTICLE")==0) {
			throw new RenberioException();
		}
		SyItem item=null;
		if (2==mode) {
			SyTreeNode<T> item_image_root=mImgRoot;
			if (item_image_root==null) {
				// Without FIND_ALL, only direct children of the root are searched; the folder is
				// cached only when found, so a book with no image folder searches again on each
				// call.
				item_image_root=findNode(T_NODE_IMG, SyBook.FIND_NODE);
				if (item_image_root==null) {
					item_image_root=findNode(T_NODE_PIC, SyBook.FIND_NODE);
				}
				if (item_image_root!=null) {
					mImgRoot=item_image_root;
				}
			}
			if (item_image_root!=null) {
				// FIND_LEAF alone means the image must be a direct child of the image folder.
				SyTreeNode<T> node=findNode(item_image_root, id, FIND_LEAF);
				if (node != null) {
					SyItem leafItem=(SyItem) node.getData();
					byte[] data=getLeafData(leafItem, is); 
					//把image data decrypt
					if (mEncMode>0 && mEncMode<3) 
						SyDecrypt.decrypt(mEncMode,data);
					// If encodeBMP fails, data keeps the decrypted raw bytes.
					if(SyItem.isDIB(leafItem)) {
						try {
							data=BMPGenerator.encodeBMP(data);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// DIB output is wrapped through the (byte[], int) constructor, while other
						// leaves keep their metadata through the (byte[], SyItem) constructor.
						item=new SyItem(data, 10);
					}
					else {
						item=new SyItem(data, leafItem);
					}
				}
			}
		}
		return item;
	}
	/**
	 * Works like the stream overload, but reads through getLeafData(SyItem), which reopens
	 * mBookFileName, so load(String, ...) must have run. This overload also answers mode 3.
	 */
	@Override
	public SyItem getData(String id, int mode) throws RenberioException {
		if (1==mode && id.compareTo("ARTICLE")==0) {
			throw new RenberioException();
		}
		SyItem item=null;
		if (2==mode) {
			SyTreeNode<T> item_image_root=mImgRoot;
			if (item_image_root==null) {
				item_image_root=findNode(T_NODE_IMG, SyBook.FIND_NODE);
				if (item_image_root==null) {
					item_image_root=findNode(T_NODE_PIC, SyBook.FIND_NODE);
				}
				if (item_image_root!=null) {
					mImgRoot=item_image_root;
				}
			}
			if (item_image_root!=null) {
				SyTreeNode<T> node=findNode(item_image_root, id, FIND_LEAF);
				if (node != null) {
					SyItem leafItem=(SyItem) node.getData();
					byte[] data=getLeafData(leafItem); 
					//把image data decrypt
					if (mEncMode>0 && mEncMode<3) 
						SyDecrypt.decrypt(mEncMode,data);
					if(SyItem.isDIB(leafItem)) {
						try {
							data=BMPGenerator.encodeBMP(data);
						} catch (IOException e) {
							e.printStackTrace();
						}
						item=new SyItem(data, 10);
					}
					else {
						item=new SyItem(data, leafItem);
					}
				}
			}
		}
		else if (3==mode) {	//3=取item_count
			SyTreeNode<T> item_image_root=mImgRoot;
			if (item_image_root==null) {
				item_image_root=findNode(T_NODE_IMG, SyBook.FIND_NODE);
				if (item_image_root==null) {
					item_image_root=findNode(T_NODE_PIC, SyBook.FIND_NODE);
				}
				if (item_image_root!=null) {
					mImgRoot=item_image_root;
				}
			}
			if (item_image_root==null) {
				// A book with no image folder reports a count of 0.
				item=new SyItem(0);
			}
			else {	//把leaf的個數取出來
				// Only direct leaf children are counted: children img1, img2 and a sub-folder give
				// 2.
				ArrayList<SyTreeNode<T>> child=item_image_root.getChildren();
				int nLeafCount=0;
				boolean bIsNode;
				for (SyTreeNode<T> node:child) {
					T childItem=node.getData();
					bIsNode=SyItem.isNode((SyItem)childItem);
					if (!bIsNode) nLeafCount++ ;	//數有的leaf個數
				}
				item=new SyItem(nLeafCount);
			}
		}
		return item;
	}
	//////////////////////////////////////////////////////////////////////////////////////
	boolean buildTree(SyItemInputStream is, int buildType) throws IOException  {
		boolean bRet=true;
		Stack<SyTreeNode<T>> stack=new Stack<SyTreeNode<T>>();
		T item;
		while(true) {
			item=newItem();
			if (!is.readSyItem((SyItem) item, buildType)) return bRet;
			SyTreeNode<T> treeNode=new SyTreeNode<T>(item);
			if (mRoot==null) {	//建立root
				mRoot=treeNode;
			}
			else {
				SyTreeNode<T> topNode=stack.empty()?null:stack.peek();
				// An empty stack means the root's declared children are all placed, or the root
				// had none, so reading stops here and returns true.
				if (topNode==null) return bRet;
				topNode.addChild(treeNode);
			}
			if (SyItem.isNode((SyItem) item)) {
				if (((SyItem)item).mItem>0) {
					pushStack(stack, treeNode);
				}
				else {
					checkStackAndPop(stack);
				}
			}
			else {
				checkStackAndPop(stack);
			}
		}
	}
	/**
	 * Must return a new SyItem for each table entry, since buildTree fills it through a cast.
	 */
	protected abstract T newItem();

	/** Builds the tree from the table at pos of the file, through a stream of its own. */
	private boolean buildTree(String file, long pos) throws IOException {
		SyItemInputStream is=new SyItemInputStream(file);
		try {
			// The charset is set before any entry is read, so the table's strings decode as
			// UTF-16LE.
			is.setCharsetName("UTF-16LE");
			is.seek(pos);
			return buildTree(is, BT_HEAD_ONLY);
		} finally {
			is.close();
		}
	}
	
	@Override
	public boolean load(String file, long pos, int size) {
		// The superclass load runs first; size is not used for the tree. The file name and cache
		// reset are set only when buildTree throws no IOException.
		super.load(file, pos, size);
		boolean bRet=false;
		try {
			bRet=buildTree(file, pos);
			mBookFileName=file;		//讓其it data可以random access
			mImgRoot=null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bRet;
	
	}
	@Override
	public boolean load(SyInputStream sis, long pos, int size) {
		boolean bRet=false;
		try {
			bRet=buildTree(sis.mFileName, pos);
			mImgRoot=null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bRet;
	
	}
}
