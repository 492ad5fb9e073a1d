package app.catalog;

/**
 * Узел дерева.
 */
final class TreeNode {

	public String key;
	public String value;
	public TreeNode parent;
	public TreeNode[] children;
	
	/**
	 * Конструктор.
	 * @param key ключ элемента дерева
	 * @param value значение узла
	 * @param parent родительский узел (не сохраняется)
	 * @param children дочерние узлы
	 */
	public TreeNode(String key, String value, TreeNode parent, TreeNode[] children) {
		this.key = key;
		this.value = value;
		// The parent argument is ignored; parent stays null until it is set directly.
		this.parent = null;
		this.children = children;
	}	

}
