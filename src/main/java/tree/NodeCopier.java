package tree;

import cn.hutool.core.lang.tree.Tree;

/**
 * 节点复制器，用于复制定义节点中的值到Tree节点中
 *
 */
@FunctionalInterface
public interface NodeCopier<T, E> {

	/**
	 * 复制
	 * @param source 源节点
	 * @param target 目标节点
	 */
	void copy(T source, Tree<E> target);
}
