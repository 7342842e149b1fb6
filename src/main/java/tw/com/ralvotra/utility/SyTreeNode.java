package tw.com.ralvotra.utility;

import java.util.ArrayList;

public class SyTreeNode<T> {
	private T mData;
	private ArrayList<SyTreeNode<T>> mChildren = new ArrayList<SyTreeNode<T>>();

	public SyTreeNode(T data) {
		mData = data;
	}

	public T getData() {
		return mData;
	}

	/** Never null; empty for a leaf or an empty folder. */
	public ArrayList<SyTreeNode<T>> getChildren() {
		return mChildren;
	}

	public void addChild(SyTreeNode<T> child) {
		mChildren.add(child);
	}
}
