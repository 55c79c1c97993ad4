package net.galsavex.servoy.plugins.smartdoc.utils;

import com.servoy.j2db.util.Pair;
import com.servoy.j2db.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Plain holder of search settings. Setters store arguments as given with no checks, and getters
 * hand out the internal lists and map themselves. serialVersionUID is fixed, so added fields keep
 * old serialized data readable.
 */
public class QueryObject implements Serializable
{
	/**
	 * Serial Version Tag
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The query string for this QueryObject
	 */
	private String query;
	/**
	 * The type of query
	 */
	private String queryType;
	//--------- FILTERS & FIELDS ---------
	/**
	 * An array of filters (filter queries)
	 */
	private List<String> filters = new ArrayList<String>();
	//--------- Standard arguments (for paging/pagination support) ---------
	/**
	 * The starting offset of the result set
	 */
	private int start = 0;
	/**
	 * The number of rows to return of each paging set
	 */
	private int rows = -1;
	//--------- HIGHLIGHTING PARAMETERS ---------
	/**
	 * Flag indicating that highlighting needs to be applied to the results
	 */
	private boolean highliting;
	//--------- DEBUG PARAMETERS ---------
	/**
	 * Flag to indicate that the result set needs additional debug information
	 */
	private boolean debug;
	/**
	 * Flag to indicate that scoreing information will be added to the result set
	 */
	private boolean includeScore;
	//--------- FACET PARAMETERS ---------
	/**
	 * Flag to indicate that facet counts are also requested
	 */
	private boolean facet;
	/**
	 * An array of field-names to get the facet count for
	 */
	private List<String> facets = new ArrayList<String>();
	/*
	 * The maximum number of constraint counts that should be returned for the facet fields. A negative value means unlimited
	 */
	private int facetLimit = 0;
	/**
	 * The minimum counts for facet fields to be includes in the response
	 */
	private int facetMinCount = 0;
	/**
	 * Also calculate/add missing values in the complete dataset
	 */
	private boolean facetMissing;
	/**
	 * Sort constraints by "count" (highest count first) or "index" (lexicographically)
	 */
	private String facetSort;

	//--------- HIGHLIGHTER PARAMETERS ---------
	/**
	 * An array of strings for the highlighted fields
	 */
	private List<String> hiliteFields = new ArrayList<String>();
	/**
	 * The size, in characters, of fragments to consider for highlighting
	 */
	private int hiliteFragSize = -1;
	/**
	 * Flag for Highlighting of fields that only match the specified query
	 */
	private boolean hiliteRequireFieldMatch;
	/**
	 * Use the given (0-based) snippet number as the highlighted portion of the field
	 */
	private int hiliteSnippets = -1;
	/**
	 * No default: both stay null until set.
	 */
	private String hiliteSimplePost;
	private String hiliteSimplePre;
	/**
	 * Specifies the number of characters into a document to look for suitable snippets.
	 */
	private int hiliteMaxAnalyzedChars = -1;

	/**
	 * An array of strings for the fields to be returned
	 */
	private List<String> fields = new ArrayList<String>();

	//--------- SORTING ARGUMENTS ---------
	/**
	 * An array with name/direction pairs for the list of sort fields
	 */
	private List<Pair<String, String>> sortBy = new ArrayList<Pair<String, String>>();

	/**
	 * Lists start empty while strings and the map start null, so the add methods work without a
	 * prior set call.
	 */
	public QueryObject()
	{
	}

	//--------- FILTERS ---------
	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public List<String> getFilters()
	{
		// Returns the live list; changes made through it change this query.
		return filters;
	}

	/**
	 * Keeps the caller's list itself, not a copy. Later changes to it show up here, and passing
	 * null makes the add and remove methods throw NullPointerException.
	 */
	public void setFilters(List<String> filters)
	{
		this.filters = filters;
	}

	/**
	 * Add a single filter
	 * 
	 * @param filter
	 */
	public void addFilter(String filter)
	{
		// Null entries and duplicates are accepted as they are.
		this.filters.add(filter);
	}

	/**
	 * Add multiple filter to this QueryObject
	 * 
	 * @param values
	 */
	public void addFilters(List<String> values)
	{
		// A null list throws NullPointerException; order is kept.
		this.filters.addAll(values);
	}

	/**
	 * Add multiple filter to this QueryObject
	 * 
	 * @param values
	 */
	public void addFilters(String[] values)
	{
		// Entries are appended in array order; a null array throws NullPointerException.
		this.filters.addAll(Arrays.asList(values));
	}

	/**
	 * Remove a single filter from this QueryObject
	 * 
	 * @param filter
	 */
	public void removeFilter(String filter)
	{
		// Removes only the first equal entry; further duplicates remain.
		this.filters.remove(filter);
	}

	//--------- Standard arguments (for paging/pagination support) ---------
	//The starting offset of the result set
	public int getStart()
	{
		return start;
	}

	public void setStart(int start)
	{
		// Negative offsets are not rejected; the field starts at 0.
		this.start = start;
	}

	//The number of rows to return of each paging set
	public int getRows()
	{
		return rows;
	}

	public void setRows(int rows)
	{
		// Any int is stored, zero and negatives included; the field starts at -1.
		this.rows = rows;
	}

	//--------- QUERYTYPE ---------
	//The type of query
	public String getQueryType()
	{
		// Whatever Utils.stringIsEmpty treats as empty reads back as "standard", so such a value
		// does not round-trip through setQueryType.
		if (Utils.stringIsEmpty(this.queryType))
		{
			return "standard"; //$NON-NLS-1$
		}
		else
		{
			return queryType;
		}
	}

	public void setQueryType(String queryType)
	{
		this.queryType = queryType;
	}

	//--------- HIGHLIGHTING PARAMETERS ---------
	//Flag indicating that highlighting needs to be applied to the results
	public boolean isHighliting()
	{
		return highliting;
	}

	public void setHighliting(boolean highliting)
	{
		this.highliting = highliting;
	}

	//--------- DEBUG PARAMETERS ---------
	//Flag indicating that the result set needs additional debug information
	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	//Flag indicating that scoring information is added the resultset
	public boolean isIncludeScore()
	{
		return includeScore;
	}

	public void setIncludeScore(boolean includeScore)
	{
		this.includeScore = includeScore;
	}

	//--------- FACET PARAMETERS ---------
	//Flag to indicate that facet count are also requested
	public boolean isFacet()
	{
		return facet;
	}

	public void setFacet(boolean facet)
	{
		this.facet = facet;
	}

	//An array of field-names to get the facet count for
	public List<String> getFacets()
	{
		return facets;
	}

	public void setFacets(List<String> facets)
	{
		// Stores the list by reference, as setFilters does.
		this.facets = facets;
	}

	/**
	 * Add a single facet
	 * 
	 * @param facet
	 */
	public void addFacet(String facet)
	{
		this.facets.add(facet);
	}

	/**
	 * Add multiple facets
	 * 
	 * @param values
	 */
	public void addFacets(List<String> values)
	{
		this.facets.addAll(values);
	}

	/**
	 * Add multiple facets
	 * 
	 * @param values
	 */
	public void addFacets(String[] values)
	{
		this.facets.addAll(Arrays.asList(values));
	}

	/**
	 * Remove a single facet
	 * 
	 * @param facet
	 */
	public void removeFacet(String facet)
	{
		this.facets.remove(facet);
	}

	//--------- FIELD ARGUMENTS ---------
	//An array of fields to be returned
	public List<String> getFields()
	{
		return fields;
	}

	public void setFields(List<String> fields)
	{
		// Stores the list by reference, as setFilters does.
		this.fields = fields;
	}

	/**
	 * Add a single field
	 * 
	 * @param field
	 */
	public void addField(String field)
	{
		this.fields.add(field);
	}

	/**
	 * Add multiple fields
	 * 
	 * @param values
	 */
	public void addFields(List<String> values)
	{
		this.fields.addAll(values);
	}

	/**
	 * Add multiple fields
	 * 
	 * @param values
	 */
	public void addFields(String[] values)
	{
		this.fields.addAll(Arrays.asList(values));
	}

	/**
	 * Remove a single field
	 * 
	 * @param field
	 */
	public void removeField(String field)
	{
		this.fields.remove(field);
	}

	//--------- HIGHLIGHTER PARAMETERS ---------
	//An array of strings for the highlighted fields
	public List<String> getHiliteFields()
	{
		return hiliteFields;
	}

	public void setHiliteFields(List<String> hiliteFields)
	{
		// Stores the list by reference, as setFilters does.
		this.hiliteFields = hiliteFields;
	}

	/**
	 * Add a single hilite field
	 * 
	 * @param field
	 */
	public void addHiliteField(String field)
	{
		this.hiliteFields.add(field);
	}

	/**
	 * Add multiple hilite fields
	 * 
	 * @param values
	 */
	public void addHiliteFields(List<String> values)
	{
		this.hiliteFields.addAll(values);
	}

	/**
	 * Add multiple hilite fields
	 * 
	 * @param values
	 */
	public void addHiliteFields(String[] values)
	{
		this.hiliteFields.addAll(Arrays.asList(values));
	}

	/**
	 * Remove a single hilite field
	 * 
	 * @param field
	 */
	public void removeHiliteField(String field)
	{
		this.hiliteFields.remove(field);
	}

	//--------- SORTING ARGUMENTS ---------
	//An array with name/direction pairs for the list of sort fields (ASC,DESC)
	public List<Pair<String, String>> getSortBy()
	{
		return sortBy;
	}

	public void setSortBy(List<Pair<String, String>> sortBy)
	{
		// Stores the list by reference, as setFilters does. Every Pair in it must be serializable
		// for this object to be written by serialization.
		this.sortBy = sortBy;
	}

	/**
	 * Add a single sortBy field
	 * 
	 * @param sort
	 */
	public void addSortBy(Pair<String, String> sort)
	{
		this.sortBy.add(sort);
	}

	/**
	 * Add multiple sortBy fields
	 * 
	 * @param values
	 */
	public void addSortBys(List<Pair<String, String>> values)
	{
		this.sortBy.addAll(values);
	}

	/**
	 * Add multiple sortBy fields
	 * 
	 * @param values
	 */
	public void addSortBys(Pair<String, String>[] values)
	{
		this.sortBy.addAll(Arrays.asList(values));
	}

	/**
	 * Remove a single sortBy field
	 * 
	 * @param sort
	 */
	public void removeSortBy(Pair<String, String> sort)
	{
		// List.remove matches with Pair.equals and drops only the first equal pair.
		this.sortBy.remove(sort);
	}

	/*
	 * The maximum number of constraint counts that should be returned for the facet fields. A negative value means unlimited
	 */
	public int getFacetLimit()
	{
		return facetLimit;
	}

	public void setFacetLimit(int facetLimit)
	{
		// Stored unchecked; the field starts at 0.
		this.facetLimit = facetLimit;
	}

	/*
	 * The minimum counts for facet fields to be includes in the response
	 */
	public int getFacetMinCount()
	{
		return facetMinCount;
	}

	public void setFacetMinCount(int facetMinCount)
	{
		// Stored unchecked; the field starts at 0.
		this.facetMinCount = facetMinCount;
	}

	/*
	 * Also calculate/add missing values in the complete dataset
	 */
	public boolean isFacetMissing()
	{
		return facetMissing;
	}

	public void setFacetMissing(boolean facetMissing)
	{
		this.facetMissing = facetMissing;
	}

	/*
	 * Sort constraints by "count" (highest count first) or "index" (lexicographically)
	 */
	public String getFacetSort()
	{
		return facetSort;
	}

	public void setFacetSort(String facetSort)
	{
		this.facetSort = facetSort;
	}

	public int getHiliteFragSize()
	{
		return hiliteFragSize;
	}

	public void setHiliteFragSize(int hiliteFragSize)
	{
		// The highlighter sizes and counts start at -1 and are stored unchecked, like rows.
		this.hiliteFragSize = hiliteFragSize;
	}

	/*
	 * Flag for Highlighting of fields that only match the specified query
	 */
	public boolean isHiliteRequireFieldMatch()
	{
		return hiliteRequireFieldMatch;
	}

	public void setHiliteRequireFieldMatch(boolean hiliteRequireFieldMatch)
	{
		this.hiliteRequireFieldMatch = hiliteRequireFieldMatch;
	}

	/*
	 * Use the given (0-based) snippet number as the highlighted portion of the field
	 */
	public int getHiliteSnippets()
	{
		return hiliteSnippets;
	}

	public void setHiliteSnippets(int hiliteSnippets)
	{
		this.hiliteSnippets = hiliteSnippets;
	}

	public String getHiliteSimplePost()
	{
		return hiliteSimplePost;
	}

	public void setHiliteSimplePost(String hiliteSimplePost)
	{
		this.hiliteSimplePost = hiliteSimplePost;
	}

	public String getHiliteSimplePre()
	{
		return hiliteSimplePre;
	}

	public void setHiliteSimplePre(String hiliteSimplePre)
	{
		this.hiliteSimplePre = hiliteSimplePre;
	}

	/*
	 * Specifies the number of characters into a document to look for suitable snippets.
	 */
	public void setHiliteMaxAnalyzedChars(int hiliteMaxAnalyzedChars)
	{
		this.hiliteMaxAnalyzedChars = hiliteMaxAnalyzedChars;
	}

	/*
	 * Specifies the number of characters into a document to look for suitable snippets.
	 */
	public int getHiliteMaxAnalyzedChars()
	{
		return hiliteMaxAnalyzedChars;
	}

	private String clientID;
	private String core;
	/**
	 * Starts null, unlike the lists, so callers of getExtras must handle null. Writing this object
	 * by serialization fails unless the map and every value in it are serializable.
	 */
	private Map<String, Object> extras;

	public String getClientID()
	{
		return clientID;
	}

	public void setClientID(String clientID)
	{
		this.clientID = clientID;
	}

	public String getCore()
	{
		return core;
	}

	public void setCore(String core)
	{
		this.core = core;
	}

	public Map<String, Object> getExtras()
	{
		return extras;
	}

	public void setExtras(Map<String, Object> extras)
	{
		this.extras = extras;
	}

}
