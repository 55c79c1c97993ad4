// Stand-in for the host's API: a pair of values, ordered by left then right.
package com.servoy.j2db.util;

import java.io.Serializable;

public class Pair<L, R> implements Serializable, Comparable<Pair<L, R>>
{
	private final L left;
	private final R right;

	public Pair(L left, R right)
	{
		this.left = left;
		this.right = right;
	}

	public L getLeft()
	{
		return left;
	}

	public R getRight()
	{
		return right;
	}

	@SuppressWarnings("unchecked")
	public int compareTo(Pair<L, R> o)
	{
		int c = compare(left, o.left);
		return c != 0 ? c : compare(right, o.right);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b)
	{
		if (a == b) return 0;
		if (a == null) return -1;
		if (b == null) return 1;
		return ((Comparable)a).compareTo(b);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Pair && compare(left, ((Pair< ? , ? >)o).left) == 0 && compare(right, ((Pair< ? , ? >)o).right) == 0;
	}

	@Override
	public int hashCode()
	{
		return (left == null ? 0 : left.hashCode()) * 31 + (right == null ? 0 : right.hashCode());
	}

	@Override
	public String toString()
	{
		return "[" + left + "," + right + "]";
	}
}
