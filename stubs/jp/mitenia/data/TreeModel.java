/* Stand-in for the maker's jp.mitenia.data library (not available): written from its callers in
 * src/main/java, not from the original. */
package jp.mitenia.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Tree of named nodes.
 */
public class TreeModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private static long lastId = 0;

	private static synchronized long nextId() {
		return ++lastId;
	}

	/** A node: name, user tag, parent, children, expanded state and an id unique in the process */
	public static class Node implements Serializable {
		private static final long serialVersionUID = 1L;

		public int tag;
		private String name;
		private Node parent = null;
		private final ArrayList<Node> children = new ArrayList<Node>();
		private boolean expanded = false;
		private final long id = nextId();

		public Node(String name) {
			this.name = name;
		}

		public long getId() { return id; }

		public String getName() { return name; }

		public void setName(String name) { this.name = name; }

		public Node getParent() { return parent; }

		/** The live list of children (may be sorted in place) */
		public List<Node> getChildren() { return children; }

		/** Names from the root down to this node, joined by separator */
		public String getPath(String separator) {
			return (parent == null) ? name : parent.getPath(separator) + separator + name;
		}

		public boolean existsChildName(String childName) {
			for (Node child : children) {
				if (child.name.equals(childName)) return true;
			}
			return false;
		}

		/** Adds child last; a child of another node moves here, a child of this node stays as it is */
		public void addChild(Node child) {
			if (child.parent == this && children.contains(child)) return;
			if (child.parent != null) child.parent.children.remove(child);
			child.parent = this;
			children.add(child);
		}

		/** Removes child; it keeps its parent reference (callers read it after removing) */
		public void removeChild(Node child) {
			children.remove(child);
		}

		public void clearChildren() {
			children.clear();
		}

		public boolean isExpanded() { return expanded; }

		public void expand() { expanded = true; }

		public void collapse() { expanded = false; }
	}

	/** A node that holds no children of its own (a table, an appended item) */
	public static class Leaf<T> extends Node {
		private static final long serialVersionUID = 1L;

		public Leaf(String name) {
			super(name);
		}
	}
}
