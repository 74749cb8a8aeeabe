/*
 * Copies id, parent id, weight, name and any extra fields from a Hutool TreeNode onto a Tree node.
 */
package tree;

import cn.hutool.core.lang.tree.Tree;
import cn.hutool.core.lang.tree.TreeNode;
import cn.hutool.core.map.MapUtil;

import java.util.Map;

public class TreeConverter<T> implements NodeCopier<TreeNode<T>, T> {

	@Override
	public void copy(TreeNode<T> source, Tree<T> target) {
		target.setId(source.getId());
		target.setParentId(source.getParentId());
		target.setWeight(source.getWeight());
		target.setName(source.getName());

		// 扩展字段
		final Map<String, Object> extra = source.getExtra();
		// isNotEmpty is also false for a null map, so null extras are skipped.
		if (MapUtil.isNotEmpty(extra)) {
			extra.forEach((key, value) -> target.putExtra(key, value));
		}
	}
}
