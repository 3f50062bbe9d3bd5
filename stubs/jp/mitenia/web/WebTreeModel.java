/*
 * Stand-in for the maker's jp.mitenia.web library (not available), written from its callers in SQL4G.
 */
package jp.mitenia.web;

import java.io.Serializable;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jp.mitenia.data.TreeModel;
import jp.mitenia.sql.SQLTreeModel;

/**
 * A tree shown in a page: its nodes as HTML, its selection and expansion bound from the request.
 * <p>
 * In the browser (common/lsjcontrol.html, ls.tree): a click on a node's name sends the method set by
 * setOnSelectionMethodName with the parameter "&lt;tree&gt;_selectedNodeId" and hands the answer to the
 * function named by setOnSelectionCompleteAjaxHandlerName; a click on its box sends
 * "&lt;tree&gt;_onExpand" / "&lt;tree&gt;_onCollapse" with "nodeId" (with setUseExpandAction(true)).
 * &lt;tree&gt; is the name of the page's field holding the tree.
 */
public class WebTreeModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Separator of the node paths shown as the nodes' titles. */
	public String nodeSeparator = "/";

	/** The page's field name, set by the page before binding. */
	String name = "tree";

	private TreeModel.Node root = new TreeModel.Node("");
	private TreeModel.Node selectedNode = null;
	private boolean useExpandAction = false;
	private String onSelectionCompleteAjaxHandlerName = "";
	private String onSelectionMethodName = "";

	/** The records give no nodes here; the caller builds the tree under getRoot(). */
	public WebTreeModel(SQLTreeModel.Record[] records) {
	}

	/**
	 * Takes the selection ("&lt;tree&gt;_selectedNodeId") and, for the expand and collapse events,
	 * the node's state ("nodeId").
	 * @return true if the selection changed
	 */
	public boolean checkRequest(HttpServletRequest request) {
		String method = request.getParameter(ActionController.P_METHOD);
		String nodeId = request.getParameter("nodeId");
		if (nodeId != null && method != null) {
			TreeModel.Node n = getNodeById(parseId(nodeId));
			if (n != null && method.equals(name + "_onExpand")) {
				n.expand();
			} else if (n != null && method.equals(name + "_onCollapse")) {
				n.collapse();
			}
		}
		String selected = request.getParameter(name + "_selectedNodeId");
		if (selected == null) {
			return false;
		}
		TreeModel.Node n = getNodeById(parseId(selected));
		if (n == null || n == selectedNode) {
			return false;
		}
		selectedNode = n;
		return true;
	}

	private static Long parseId(String s) {
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException x) {
			return null;
		}
	}

	public TreeModel.Node getRoot() {
		return root;
	}

	public void setRootName(String rootName) {
		root.setName(rootName);
	}

	public TreeModel.Node getSelectedNode() {
		return selectedNode;
	}

	public void setSelectedNode(TreeModel.Node node) {
		selectedNode = node;
	}

	public long getNodeId(TreeModel.Node node) {
		return node.getId();
	}

	/** The node of that id in the tree, or null. */
	public TreeModel.Node getNodeById(Long id) {
		if (id == null) {
			return null;
		}
		for (TreeModel.Node n : getNodeList()) {
			if (n.getId() == id.longValue()) {
				return n;
			}
		}
		return null;
	}

	/** All nodes, the root first, depth first. */
	public ArrayList<TreeModel.Node> getNodeList() {
		ArrayList<TreeModel.Node> list = new ArrayList<TreeModel.Node>();
		collect(root, list);
		return list;
	}

	private static void collect(TreeModel.Node n, ArrayList<TreeModel.Node> list) {
		list.add(n);
		for (TreeModel.Node c : n.getChildren()) {
			collect(c, list);
		}
	}

	/**
	 * The node's &lt;li&gt; with its children (hidden by the style of a closed node):
	 * &lt;li id="&lt;tree&gt;_node_&lt;id&gt;"&gt;&lt;span class="ls_tree_box"&gt;..&lt;/span&gt;&lt;span class="ls_tree_label"&gt;name&lt;/span&gt;&lt;ul&gt;..&lt;/ul&gt;&lt;/li&gt;
	 */
	public String getNodeHTML(TreeModel.Node node) {
		StringBuilder sb = new StringBuilder();
		appendNode(sb, node);
		return sb.toString();
	}

	private void appendNode(StringBuilder sb, TreeModel.Node n) {
		boolean leaf = n instanceof TreeModel.Leaf;
		boolean open = !leaf && n.isExpanded();
		long id = n.getId();
		String css = "ls_tree_node" + (leaf ? " ls_tree_leaf" : open ? " ls_tree_open" : " ls_tree_closed")
				+ (n == selectedNode ? " ls_tree_selected" : "");
		sb.append("<li id=\"").append(name).append("_node_").append(id).append("\" class=\"").append(css)
				.append("\" title=\"").append(HTML.escape(n.getPath(nodeSeparator))).append("\">");
		sb.append("<span class=\"ls_tree_box\"");
		if (!leaf) {
			sb.append(" onclick=\"ls.tree.toggle('").append(name).append("',").append(id).append(",")
					.append(useExpandAction).append(");\"");
		}
		sb.append(">").append(leaf ? "&nbsp;" : open ? "-" : "+").append("</span>");
		sb.append("<span class=\"ls_tree_label\" onclick=\"ls.tree.select('").append(name).append("',").append(id)
				.append(",'").append(onSelectionMethodName).append("','").append(onSelectionCompleteAjaxHandlerName)
				.append("');\">").append(HTML.escape(n.getName())).append("</span>");
		if (n.getChildren().size() > 0) {
			sb.append("<ul>");
			for (TreeModel.Node c : n.getChildren()) {
				appendNode(sb, c);
			}
			sb.append("</ul>");
		}
		sb.append("</li>");
	}

	public void setUseExpandAction(boolean useExpandAction) {
		this.useExpandAction = useExpandAction;
	}

	/** Name of the JavaScript function that gets the answer of the selection method. */
	public void setOnSelectionCompleteAjaxHandlerName(String name) {
		this.onSelectionCompleteAjaxHandlerName = name;
	}

	/** Name of the page's method called when a node is selected. */
	public void setOnSelectionMethodName(String name) {
		this.onSelectionMethodName = name;
	}

	/** Not used by the stand-in: the page holds the tree, not the session. */
	public void setKey(String key) {
	}
}
