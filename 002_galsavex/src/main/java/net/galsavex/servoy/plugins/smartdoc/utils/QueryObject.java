package net.galsavex.servoy.plugins.smartdoc.utils;

import com.servoy.j2db.util.Pair;
import com.servoy.j2db.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serializable set of search options. The list fields start empty, so the add and remove methods
 * work without a prior set call.
 */
public class QueryObject implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String query;
	private String queryType;
	private int start = 0;
	private int rows = -1;
	private boolean highliting;
	private boolean debug;
	private boolean includeScore;
	private boolean facet;
	private int facetLimit = 0;
	private int facetMinCount = 0;
	private boolean facetMissing;
	private String facetSort;
	private int hiliteFragSize = -1;
	private boolean hiliteRequireFieldMatch;
	private int hiliteSnippets = -1;
	private String hiliteSimplePost;
	private String hiliteSimplePre;
	/**
	 * Setters store the caller's list itself, without a copy, so later changes through either
	 * reference are shared. Passing null makes the add methods throw NullPointerException.
	 */
	private List<String> filters = new ArrayList<String>();
	private List<String> hiliteFields = new ArrayList<String>();
	private List<String> facets = new ArrayList<String>();
	private List<String> fields = new ArrayList<String>();
	private List<Pair<String, String>> sortBy = new ArrayList<Pair<String, String>>();
	private String clientID;

	/**
	 * @return the query
	 */
	public String getQuery()
	{
		return query;
	}

	/**
	 * @param query the query to set
	 */
	public void setQuery(String query)
	{
		this.query = query;
	}


	/**
	 * @return the filters
	 */
	public List<String> getFilters()
	{
		return filters;
	}

	/**
	 * @param filters the filters to set
	 */
	public void setFilters(List<String> filters)
	{
		this.filters = filters;
	}

	public void addFilter(String s)
	{
		this.filters.add(s);
	}

	/**
	 * Appends all entries of f in order; a null f throws NullPointerException.
	 */
	public void addFilters(List<String> f)
	{
		this.filters.addAll(f);
	}

	/**
	 * Arrays.asList wraps the array; a null array throws NullPointerException, and a null element
	 * is added as null.
	 */
	public void addFilters(String[] s)
	{
		this.filters.addAll(Arrays.asList(s));
	}

	/**
	 * Duplicates are allowed, and remove drops only the first equal entry: [a, b, a] minus a gives
	 * [b, a].
	 */
	public void removeFilter(String s)
	{
		this.filters.remove(s);
	}

	/**
	 * @return the start
	 */
	public int getStart()
	{
		return start;
	}

	/**
	 * @param start the start to set
	 */
	public void setStart(int start)
	{
		// No range check: any int, negative included, is stored as given.
		this.start = start;
	}

	/**
	 * @return the rows
	 */
	public int getRows()
	{
		return rows;
	}

	/**
	 * @param rows the rows to set
	 */
	public void setRows(int rows)
	{
		this.rows = rows;
	}

	/**
	 * @return the queryType
	 */
	public String getQueryType()
	{
		// Falls back to "standard" whenever Utils.stringIsEmpty accepts the stored type; otherwise
		// the stored value is returned as set.
		if(Utils.stringIsEmpty(queryType)) return "standard";
		return queryType;
	}

	/**
	 * @param queryType the queryType to set
	 */
	public void setQueryType(String queryType)
	{
		// Stored unchanged; the "standard" fallback applies only in getQueryType.
		this.queryType = queryType;
	}

	/**
	 * @return the highliting
	 */
	public boolean isHighliting()
	{
		return highliting;
	}

	/**
	 * @param highliting the highliting to set
	 */
	public void setHighliting(boolean highliting)
	{
		this.highliting = highliting;
	}

	/**
	 * @return the debug
	 */
	public boolean isDebug()
	{
		return debug;
	}

	/**
	 * @param debug the debug to set
	 */
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	/**
	 * @return the includeScore
	 */
	public boolean isIncludeScore()
	{
		return includeScore;
	}

	/**
	 * @param includeScore the includeScore to set
	 */
	public void setIncludeScore(boolean includeScore)
	{
		this.includeScore = includeScore;
	}

	/**
	 * @return the facet
	 */
	public boolean isFacet()
	{
		return facet;
	}

	/**
	 * @param facet the facet to set
	 */
	public void setFacet(boolean facet)
	{
		this.facet = facet;
	}

	/**
	 * @return the facets
	 */
	public List<String> getFacets()
	{
		return facets;
	}

	/**
	 * @param facets the facets to set
	 */
	public void setFacets(List<String> facets)
	{
		this.facets = facets;
	}

	/**
	 * Facets follow the same rules as filters: duplicates are kept and only the first match is
	 * removed.
	 */
	public void addFacet(String s)
	{
		this.facets.add(s);
	}

	public void addFacets(List<String> f)
	{
		this.facets.addAll(f);
	}

	public void addFacets(String[] s)
	{
		this.facets.addAll(Arrays.asList(s));
	}

	public void removeFacet(String s)
	{
		this.facets.remove(s);
	}

	/**
	 * @return the fields
	 */
	public List<String> getFields()
	{
		return fields;
	}

	/**
	 * @param fields the fields to set
	 */
	public void setFields(List<String> fields)
	{
		this.fields = fields;
	}

	/**
	 * Fields follow the same rules as filters: duplicates are kept and only the first match is
	 * removed.
	 */
	public void addField(String s)
	{
		this.fields.add(s);
	}

	public void addFields(List<String> f)
	{
		this.fields.addAll(f);
	}

	public void addFields(String[] s)
	{
		this.fields.addAll(Arrays.asList(s));
	}

	public void removeField(String s)
	{
		this.fields.remove(s);
	}

	/**
	 * @return the hiliteFields
	 */
	public List<String> getHiliteFields()
	{
		return hiliteFields;
	}

	/**
	 * @param hiliteFields the hiliteFields to set
	 */
	public void setHiliteFields(List<String> hiliteFields)
	{
		this.hiliteFields = hiliteFields;
	}

	/**
	 * Highlight fields follow the same rules as filters: duplicates are kept and only the first
	 * match is removed.
	 */
	public void addHiliteField(String s)
	{
		this.hiliteFields.add(s);
	}

	public void addHiliteFields(List<String> f)
	{
		this.hiliteFields.addAll(f);
	}

	public void addHiliteFields(String[] s)
	{
		this.hiliteFields.addAll(Arrays.asList(s));
	}

	public void removeHiliteField(String s)
	{
		this.hiliteFields.remove(s);
	}


	/**
	 * @return the sortBy
	 */
	public List<Pair<String, String>> getSortBy()
	{
		return sortBy;
	}

	/**
	 * @param sortBy the sortBy to set
	 */
	public void setSortBy(List<Pair<String, String>> sortBy)
	{
		this.sortBy = sortBy;
	}

	/**
	 * Sort entries keep insertion order. removeSortBy drops the first entry equal to s, so it
	 * depends on how Pair defines equals.
	 */
	public void addSortBy(Pair<String, String> s)
	{
		this.sortBy.add(s);
	}

	public void addSortBys(List<Pair<String, String>> f)
	{
		this.sortBy.addAll(f);
	}

	/**
	 * A null array throws NullPointerException; the array's order is kept.
	 */
	public void addSortBys(Pair<String, String>[] s)
	{
		this.sortBy.addAll(Arrays.asList(s));
	}

	public void removeSortBy(Pair<String, String> s)
	{
		this.sortBy.remove(s);
	}
	/**
	 * @return the facetLimit
	 */
	public int getFacetLimit()
	{
		return facetLimit;
	}

	/**
	 * @param facetLimit the facetLimit to set
	 */
	public void setFacetLimit(int facetLimit)
	{
		this.facetLimit = facetLimit;
	}

	/**
	 * @return the facetMinCount
	 */
	public int getFacetMinCount()
	{
		return facetMinCount;
	}

	/**
	 * @param facetMinCount the facetMinCount to set
	 */
	public void setFacetMinCount(int facetMinCount)
	{
		this.facetMinCount = facetMinCount;
	}

	/**
	 * @return the facetMissing
	 */
	public boolean isFacetMissing()
	{
		return facetMissing;
	}

	/**
	 * @param facetMissing the facetMissing to set
	 */
	public void setFacetMissing(boolean facetMissing)
	{
		this.facetMissing = facetMissing;
	}

	/**
	 * @return the facetSort
	 */
	public String getFacetSort()
	{
		return facetSort;
	}

	/**
	 * @param facetSort the facetSort to set
	 */
	public void setFacetSort(String facetSort)
	{
		this.facetSort = facetSort;
	}

	/**
	 * @return the hiliteFragSize
	 */
	public int getHiliteFragSize()
	{
		return hiliteFragSize;
	}

	/**
	 * @param hiliteFragSize the hiliteFragSize to set
	 */
	public void setHiliteFragSize(int hiliteFragSize)
	{
		this.hiliteFragSize = hiliteFragSize;
	}

	/**
	 * @return the hiliteRequireFieldMatch
	 */
	public boolean isHiliteRequireFieldMatch()
	{
		return hiliteRequireFieldMatch;
	}

	/**
	 * @param hiliteRequireFieldMatch the hiliteRequireFieldMatch to set
	 */
	public void setHiliteRequireFieldMatch(boolean hiliteRequireFieldMatch)
	{
		this.hiliteRequireFieldMatch = hiliteRequireFieldMatch;
	}

	/**
	 * @return the hiliteSnippets
	 */
	public int getHiliteSnippets()
	{
		return hiliteSnippets;
	}

	/**
	 * @param hiliteSnippets the hiliteSnippets to set
	 */
	public void setHiliteSnippets(int hiliteSnippets)
	{
		this.hiliteSnippets = hiliteSnippets;
	}

	/**
	 * @return the hiliteSimplePost
	 */
	public String getHiliteSimplePost()
	{
		return hiliteSimplePost;
	}

	/**
	 * @param hiliteSimplePost the hiliteSimplePost to set
	 */
	public void setHiliteSimplePost(String hiliteSimplePost)
	{
		this.hiliteSimplePost = hiliteSimplePost;
	}

	/**
	 * @return the hiliteSimplePre
	 */
	public String getHiliteSimplePre()
	{
		return hiliteSimplePre;
	}

	/**
	 * @param hiliteSimplePre the hiliteSimplePre to set
	 */
	public void setHiliteSimplePre(String hiliteSimplePre)
	{
		this.hiliteSimplePre = hiliteSimplePre;
	}

	/**
	 * @return the clientID
	 */
	public String getClientID()
	{
		return clientID;
	}

	/**
	 * @param clientID the clientID to set
	 */
	public void setClientID(String clientID)
	{
		this.clientID = clientID;
	}
}
